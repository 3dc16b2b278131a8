/*
 * Stand-in server: the update server, the APK and resource-pack downloads, the analytics server
 * and any plain page the game fetches can't be had here. This one serves them on this machine
 * from files and bytes it is given, computing what it answers (MD5 sign, lengths, ranges, zips).
 * The code's fixed hosts reach it through the http(s).proxyHost/http(s).proxyPort settings (and
 * HttpClientProvider's proxy), so every plain request line arrives in absolute form. An https
 * host arrives as a CONNECT tunnel: the server answers it with TLS, its certificate (made with the
 * JDK's keytool, one per process) naming the https hosts, which the javax.net.ssl.trustStore
 * settings make the client trust.
 * It records every request it receives, with its body, for the starts and the tests to read.
 */
package host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class StandInServer {
	/** One request as received: method, the absolute URI of the request line, headers, body. */
	public static class Request {
		public final String method;
		public final URI uri;
		public final Map<String, String> headers;
		public final byte[] body;

		Request(String method, URI uri, Map<String, String> headers, byte[] body) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name) {
			return headers.get(name.toLowerCase());
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return method + " " + uri + (body.length > 0 ? " " + bodyText() : "");
		}
	}

	private interface Route {
		void answer(Socket socket, Request request) throws IOException;
	}

	private final ServerSocket serverSocket;
	private final ExecutorService workers = Executors.newCachedThreadPool();
	private final Map<String, Route> routes = new ConcurrentHashMap<>();
	private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
	private final CountDownLatch released = new CountDownLatch(1);
	private volatile boolean lowercase;

	public StandInServer() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		workers.execute(this::acceptLoop);
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	/** Points HttpURLConnection's fixed hosts at this server (the setting, not a code change). */
	public void useAsProxy() throws IOException {
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
		}
		System.clearProperty("http.nonProxyHosts");
		System.setProperty("javax.net.ssl.trustStore", keyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	private static final String PASSWORD = "standin";

	/** The TLS key and certificate for the https hosts, made once per process and kept in a file. */
	private static synchronized File keyStore() throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), "standin-" + ProcessHandle.current().pid() + ".p12");
		if (!file.exists()) {
			try {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=standin",
						"-ext", "SAN=dns:updates.example,dns:front.resources.example", "-storetype", "PKCS12",
						"-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
						.redirectErrorStream(true).start();
				keytool.getInputStream().readAllBytes();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			file.deleteOnExit();
		}
		return file;
	}

	private static SSLContext tls;

	/** The server side of the TLS sessions, loaded from the key store once. */
	private static synchronized SSLContext tls() throws IOException {
		if (tls != null) {
			return tls;
		}
		try (InputStream in = Files.newInputStream(keyStore().toPath())) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, PASSWORD.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return tls = context;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		try {
			serverSocket.close(); // first: a client that reconnects once a held request is let go finds the port closed
		} catch (IOException e) {
			e.printStackTrace();
		}
		released.countDown();
		workers.shutdownNow();
		// the proxy settings stay on the closed port: fixed hosts keep reaching this machine, as a server that is down
	}

	public List<Request> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** Requests whose path starts with the prefix, in the order received. */
	public List<Request> received(String pathPrefix) {
		List<Request> out = new ArrayList<>();
		for (Request r : received()) {
			if (r.uri.getPath() != null && r.uri.getPath().startsWith(pathPrefix)) {
				out.add(r);
			}
		}
		return out;
	}

	/** Serves the bytes at the path with a Content-Length, honouring "Range: bytes=N-". */
	public void serve(String path, byte[] body, String contentType) {
		routes.put(path, (socket, request) -> sendRange(socket, request, body, contentType));
	}

	/** Serves a file, read when it is asked for. */
	public void serveFile(String path, File file, String contentType) {
		routes.put(path, (socket, request) -> sendRange(socket, request, Files.readAllBytes(file.toPath()), contentType));
	}

	/** From now on names the answers' headers in lower case, as some servers and proxies do. */
	public void lowercaseHeaders() {
		lowercase = true;
	}

	/** Answers the path with the status and an empty body. */
	public void fail(String path, int status) {
		routes.put(path, (socket, request) -> send(socket, status, new byte[0], "text/plain", null));
	}

	/** Holds every request on the path until stop(), as a server that never answers. */
	public void hang(String path) {
		routes.put(path, (socket, request) -> {
			try {
				released.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * Answers with the whole Content-Length but sends only the first `sent` bytes, then holds the
	 * connection until stop(): a download that stalls midway (stop() then drops it).
	 */
	public void stall(String path, byte[] body, int sent, String contentType) {
		routes.put(path, (socket, request) -> {
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body, 0, sent);
			out.flush();
			try {
				released.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * The update server: any request under /resource/upgrade/ gets the release's JSON, whose url
	 * points at the APK served here and whose sign is the APK's MD5.
	 */
	public void release(int version, int sdk, byte[] apk) {
		String apkPath = "/apk/game-" + version + ".apk";
		serve(apkPath, apk, "application/vnd.android.package-archive");
		String json = "{\"version\":\"" + version + "\",\"sdk\":\"" + sdk + "\",\"url\":\"http://updates.example"
				+ apkPath + "\",\"sign\":\"" + md5Hex(apk) + "\"}";
		serve("/resource/upgrade/", json.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	/** The resource server answers /resource/layouting/ with a plain zip of the files. */
	public void resourcePack(Map<String, byte[]> files) throws IOException {
		serve("/resource/layouting/", zip(files), "application/octet-stream");
	}

	/**
	 * The resource server answers /resource/layouting/<pkg>!<sign>/ with a "ptg" pack: "ptg", the
	 * rotation byte, then a zip encrypted with "<pkg>!<sign>" rotated left by that many characters.
	 */
	public void protectedResourcePack(Map<String, byte[]> files, int rotation) {
		routes.put("/resource/layouting/", (socket, request) -> {
			String path = request.uri.getPath();
			String packageAndSign = path.substring("/resource/layouting/".length(), path.lastIndexOf('/'));
			ByteArrayOutputStream pack = new ByteArrayOutputStream();
			pack.write("ptg".getBytes(StandardCharsets.US_ASCII));
			pack.write(rotation);
			pack.write(encryptedZip(files, rotateLeft(packageAndSign, rotation)));
			send(socket, 200, pack.toByteArray(), "application/octet-stream", null);
		});
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					workers.execute(() -> handle(socket, null));
				} catch (java.util.concurrent.RejectedExecutionException e) {
					socket.close(); // a connection that slipped in while stop() closed the port: dropped as by a server that is down
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	/** tunnel: the host:port of the CONNECT whose TLS session the socket carries, else null. */
	private void handle(Socket socket, String tunnel) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			String[] parts = requestLine.split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			// The body is read only by Content-Length. A chunked body, which HTTP/1.1 servers
			// accept, is not read here, and that request is recorded with an empty body.
			int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			byte[] body = in.readNBytes(length);
			if (parts[0].equals("CONNECT")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(s, parts[1], s.getPort(), true);
				secure.setUseClientMode(false);
				handle(secure, parts[1]);
				return;
			}
			URI uri = URI.create(tunnel == null ? parts[1] : "https://" + tunnel.replaceFirst(":443$", "") + parts[1]);
			Request request = new Request(parts[0], uri, headers, body);
			received.add(request);
			Route route = null;
			int longest = -1;
			String path = request.uri.getPath() == null ? "/" : request.uri.getPath();
			for (Map.Entry<String, Route> e : routes.entrySet()) {
				if (path.startsWith(e.getKey()) && e.getKey().length() > longest) {
					route = e.getValue();
					longest = e.getKey().length();
				}
			}
			if (route != null) {
				route.answer(s, request);
			} else {
				// analytics and anything else without a route: recorded and answered as a success
				send(s, 200, "{\"result\":\"Success\"}".getBytes(StandardCharsets.UTF_8), "application/json", null);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void sendRange(Socket socket, Request request, byte[] body, String contentType) throws IOException {
		String range = request.header("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(socket, 200, body, contentType, null);
			return;
		}
		String[] bounds = range.substring(6).split("-", -1);
		int from = Integer.parseInt(bounds[0].trim());
		if (from >= body.length) {
			send(socket, 416, new byte[0], contentType, "bytes */" + body.length);
			return;
		}
		int to = bounds.length > 1 && !bounds[1].trim().isEmpty() ? Math.min(Integer.parseInt(bounds[1].trim()), body.length - 1) : body.length - 1;
		byte[] part = new byte[to - from + 1];
		System.arraycopy(body, from, part, 0, part.length);
		send(socket, 206, part, contentType, "bytes " + from + "-" + to + "/" + body.length);
	}

	private void send(Socket socket, int status, byte[] body, String contentType, String contentRange) throws IOException {
		// The reason phrase is only "OK" below 400 and "Error" from 400 up, not the standard
		// phrase for each status.
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\n");
		head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		if (contentRange != null) {
			head.append("Content-Range: ").append(contentRange).append("\r\n");
		}
		// Every answer closes the connection, while a real HTTP/1.1 server may keep it open, so
		// each request here needs a new connection (and a new CONNECT tunnel for https).
		head.append("Connection: close\r\n\r\n");
		String text = lowercase ? head.substring(0, head.indexOf("\r\n")) + head.substring(head.indexOf("\r\n")).toLowerCase() : head.toString();
		OutputStream out = socket.getOutputStream();
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	public static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String rotateLeft(String text, int by) {
		by %= text.length();
		return text.substring(by) + text.substring(0, by);
	}

	public static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] encryptedZip(Map<String, byte[]> files, String password) throws IOException {
		File dir = Files.createTempDirectory("ptg").toFile();
		File out = new File(dir, "pack.zip");
		try {
			ZipFile zip = new ZipFile(out);
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				ZipParameters params = new ZipParameters();
				params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				params.setEncryptFiles(true);
				params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				params.setPassword(password);
				params.setFileNameInZip(e.getKey());
				params.setSourceExternalStream(true);
				zip.addStream(new java.io.ByteArrayInputStream(e.getValue()), params);
			}
			return Files.readAllBytes(out.toPath());
		} catch (net.lingala.zip4j.exception.ZipException e) {
			throw new IOException(e);
		} finally {
			out.delete();
			dir.delete();
		}
	}
}
