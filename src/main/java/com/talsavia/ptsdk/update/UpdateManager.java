/*
 * Starts the resource pack check for a package and holds the helpers its download handler uses.
 * startUpdate stores the package name and sign for PackageDownloadHandler, reads the saved sign
 * text, builds the request URL and starts an async GET. extractArchive and renameTmpFiles complete
 * the unpacking once the response arrives.
 */
package com.talsavia.ptsdk.update;

import android.os.Handler;

import com.talsavia.ptsdk.net.HttpClientProvider;
import com.talsavia.ptsdk.net.ResourceUrl;
import com.talsavia.ptsdk.utils.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class UpdateManager {
	String packageName;
	String signKey;

	private String readFileText(String url) {
		// Joins the lines without their line breaks; returns null when the file is missing or
		// reading fails.
		String text = "";
		File file = new File(url);
		if (file.exists()) {
			try {
				InputStreamReader in = new InputStreamReader(new FileInputStream(file));// 封装类
				BufferedReader bufferedReader = new BufferedReader(in);// 提供缓存的包装类
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					text += line;
				}
				in.close();
				return text;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static void extractArchive(File file, String destPath, String pass)
			throws CloneNotSupportedException, ZipException {
		ZipFile zpfile = new ZipFile(file);
		zpfile.setFileNameCharset("utf-8");
		if (!zpfile.isValidZipFile()) {
			throw new ZipException(
					"\u538b\u7f29\u6587\u4ef6\u4e0d\u5408\u6cd5,\u53ef\u80fd\u88ab\u635f\u574f.");
		}
		File destDir = new File(destPath);
		if (destDir.isDirectory() && !destDir.exists()) {
			destDir.mkdir();
		}
		// The password is set only for encrypted archives, so plain zips extract without it.
		if (zpfile.isEncrypted()) {
			zpfile.setPassword(pass.toCharArray());
		}
		zpfile.extractAll(destPath);
		if (file.exists())
			file.delete();
	}

	final void renameTmpFiles(String path) {
		File dir = new File(path);

		// listFiles gives null for a missing directory; the length access then throws and is
		// caught below, so nothing is renamed.
		File[] files = dir.listFiles();

		try {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				String name = file.getName();
				if (file.isDirectory()) {
					renameTmpFiles(file.getPath()); // files of the pack's folders too
				}
				if (name.contains(".tmp")) {
					// Cuts at the last dot, so "a.png.tmp" becomes "a.png".
					String newName = name.substring(0, name.lastIndexOf("."));
					File newFile = new File(file.getParent() + "/" + newName);
					file.renameTo(newFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startUpdate(String packageName, String sign, Handler handler) {
		// A null sign becomes an empty string, so the stored key and the URL are always built from
		// a string.
		if (sign == null)
			sign = "";
		this.packageName = packageName;
		this.signKey = sign;

		DebugLog.logInfo("SDKUPDATE", "/data/data/" + packageName + "/ptsdk/sign");

		String text = this.readFileText("/data/data/" + packageName
				+ "/ptsdk/sign");

		String url = ResourceUrl.buildUrl(packageName, sign, text);
		String[] types = { "Content-Type", "application/octet-stream" };

		DebugLog.logInfo("SDKUPDATE", "SDKUPDATE " + url);
		
		com.loopj.android.http.AsyncHttpClient client = HttpClientProvider.getClient();
		// The 5000 ms timeout is set on the shared client, so it also applies to other callers of
		// HttpClientProvider.
		client.setTimeout(5000);
		client.get(url, new PackageDownloadHandler(this, types, handler));
	}
}
