/*
 * Runs the update check on its own thread: it fetches a JSON reply, copies its version, sdk, url
 * and sign values into the activity's fields, and compares them with AppConfig's versionCode and
 * ptsdkVersion to decide whether a download is needed. If a download URL results, a second request
 * reads its Content-Length into remoteSize. It ends by sending message 2001 to the activity's
 * handler, which reads the fields set here.
 */
package com.talsavia.ptsdk.activity;

import android.os.Message;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

class UpdateCheckThread extends Thread {

	private String url;

	final PTMainActivity activity;

	/**
	 * Stores the handler onto the activity, so run() and the activity share one instance.
	 */
	public UpdateCheckThread(PTMainActivity act, UpdateMessageHandler handler,
			String url) {
		this.activity =act;
		this.activity.handler = handler;
		this.url = url;
	}

	/**
	 * Returns -1 when no Content-Length header is found or an exception occurs, and -2 for an HTTP
	 * status of 400 or above.
	 */
	private long getContentLength() {
		HttpURLConnection connection = null;
		long len = -1;
		try {
			URL tmpUrl = new URL(this.activity.downloadUrl);
			connection = (HttpURLConnection) tmpUrl.openConnection();
			connection.setReadTimeout(5 * 1000);
			connection.setRequestProperty("User-Agent", "Liter");
			int code = connection.getResponseCode();
			if (code < 400) {
				// Header scanning starts at index 1 because HttpURLConnection reports the status
				// line at index 0.
				for (int i = 1;; i++) {
					String key = connection.getHeaderFieldKey(i);
					if (key == null) {
						break;
					}
					if (key.equalsIgnoreCase("Content-Length")) {
						String v = connection.getHeaderField(key);
						len = Long.parseLong(v);
						break;
					}

				}
			} else {
				len = -2;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return len;
	}

	private String fetchVersionInfo(String url) {
		URL updateUrl = null;
		JSONObject updateJson = null;
		HttpURLConnection connection = null;
		try {
			updateUrl = new URL(url);
			connection = (HttpURLConnection) updateUrl
					.openConnection();
			connection.setReadTimeout(7 * 1000);

			InputStream is = connection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(128);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			bis.close();
			is.close();

			if (connection != null) {
				connection.disconnect();
			}

			// Decodes the body with the platform default charset.
			String updateString = new String(baf.toByteArray());
			DebugLog.logInfo(PTMainActivity.TAG, updateString);

			try {
				updateJson = new JSONObject(updateString);
			} catch (JSONException e) {
				updateJson = null;
				e.printStackTrace();
			}

			if (updateJson != null) {
				// Each key is read separately, so a missing key leaves that field at its previous
				// value, such as "0".
				try {
					this.activity.remoteVersion = updateJson.getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					this.activity.remoteSdk = updateJson.getString("sdk");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					this.activity.downloadUrl = updateJson.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					this.activity.sign = updateJson.getString("sign");
					// Gives names like "<package>=<sign>.apk".
					this.activity.apkName = AppConfig.packageName + "=" + this.activity.sign+ ".apk";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			updateJson = null;
			e.printStackTrace();
			if (connection != null) {
				connection.disconnect(); // closes its stream too
			}
		}
		
		
		String downloadUrl = null;

		if (this.activity.remoteVersion == null
				&& this.activity.remoteSdk == null) {
			downloadUrl = null;

		} else {
			// Up to date only when both remote values are at or below the local ones; e.g. remote
			// 5/3 against local 5/3 returns null and removes files with the package-name prefix
			// from upgradeDir.
			if (Integer.valueOf(this.activity.remoteVersion) <= AppConfig.versionCode
					&& Integer.valueOf(this.activity.remoteSdk) <= AppConfig.ptsdkVersion) {
				// already up to date: clean up old upgrade files
				StorageUtils.deleteFilesWithPrefix(this.activity.upgradeDir, AppConfig.packageName);
			} else if (updateJson != null) {
				downloadUrl = this.activity.downloadUrl;
			}
		}

		return downloadUrl;
	}

	@Override
	public void run() {
		// Overwrites downloadUrl with null when no update is needed.
		this.activity.downloadUrl = fetchVersionInfo(this.url);
		if( this.activity.downloadUrl != null)
			this.activity.remoteSize = getContentLength();
		Message msg = Message.obtain();
		msg.what = 2001; // update check finished
		this.activity.handler.sendMessage(msg);
	}

}
