package ly.count.android.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each session step into one GET of serverURL/i?app_key=..&device_id=..&timestamp=..&...
 * The requests go out one by one, in the order given, on a single daemon thread, never on the
 * caller's thread.
 */
class SessionReporter {
	// The context and the store are kept as SessionManager hands them over; no request needs them.
	private Context context;
	private String serverURL;
	private String appKey;
	private EventStore store;
	private String deviceId;
	/**
	 * Daemon: the process can exit with requests still queued, which are then lost.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "SessionReporter");
		thread.setDaemon(true);
		return thread;
	});

	void setContext(Context context) {
		this.context = context;
	}

	void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	void setStore(EventStore store) {
		this.store = store;
	}

	void beginSession() {
		send("begin_session=1", true);
	}

	void updateSession(int duration) {
		send("session_duration=" + duration, false);
	}

	void endSession(int duration) {
		send("end_session=1&session_duration=" + duration, false);
	}

	/** events is the URL-encoded JSON array EventQueue.drainEncoded gives. */
	void recordEvents(String events) {
		// events goes in as given, not encoded again.
		send("events=" + events, false);
	}

	/** The device id and the metrics are read on the sending thread. */
	private void send(final String data, final boolean withMetrics) {
		// Timestamp is taken at the call, so it records when the step happened even if the queue
		// is behind. appKey must be set first: encoding null throws on the caller's thread.
		final String url = serverURL + "/i?app_key=" + encode(appKey) + "&timestamp="
				+ System.currentTimeMillis() / 1000L;
		sender.execute(() -> {
			try {
				if (deviceId == null) {
					// Looked up once and cached; only the sending thread reads or writes deviceId.
					deviceId = DeviceUtils.getDeviceId();
				}
				String request = url + "&device_id=" + encode(deviceId) + "&" + data
						+ (withMetrics ? "&metrics=" + encode(metrics()) : "");
				HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
				// getResponseCode performs the request; any status counts as done and nothing is
				// retried.
				int code = connection.getResponseCode();
				connection.disconnect();
				if (GlobalFlags.enabled) {
					Log.d("SessionReporter", request + " -> " + code);
				}
			} catch (Exception e) {
				// A failed request is at most logged, then dropped.
				if (GlobalFlags.enabled) {
					Log.w("SessionReporter", "request failed: " + data, e);
				}
			}
		});
	}

	private static String metrics() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("_device", DeviceUtils.getDeviceModelName());
		json.put("_os", "Android");
		json.put("_os_version", Build.VERSION.RELEASE);
		return json.toString();
	}

	private static String encode(String value) {
		try {
			// UTF-8 is always supported by Java, so this fallback is not reached.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
