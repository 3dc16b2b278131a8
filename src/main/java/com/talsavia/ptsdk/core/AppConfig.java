/*
 * Reads the app's identity and a line-based config resource into static fields that the rest of
 * the SDK reads directly. loadConfig first fills the manifest meta-data version, package name,
 * emulator flag and version info from PackageManager. It then parses the config lines by prefix,
 * and finally lets an optional ptsdk/tc asset override the touch mode. Until loadConfig runs, the
 * fields hold their defaults, and SdkManager.initMenu reads packageName and gameTitle, so
 * loadConfig has to come first.
 */
package com.talsavia.ptsdk.core;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppConfig {
	public static String packageName;
	public static String gameTitle;
	public static String packageVary = "";
	public static int versionCode;
	public static String versionName;
	public static boolean mouseShow = true;
	public static int TOUCH_OFF = 0;
	public static int TOUCH_ON = 1;
	public static int RC_OFF = 0;
	public static int RC_ON = 1;
	public static int RC_TWO = 2;
	public static int touchMode = TOUCH_OFF;
	public static int rcMode = RC_OFF;
	public static boolean isEmulator = false;

	/**
	 * Looks up the app's own ApplicationInfo with meta-data; if the lookup throws
	 * NameNotFoundException, the trace is printed and 0 is returned.
	 */
	private static int readPtsdkVersion(Activity activity) {
		int ptsdkVersion = 0;
		ApplicationInfo applicationInfo = null;
		try {
			PackageManager packageManager = activity.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (applicationInfo != null && applicationInfo.metaData != null) {
			// A manifest without meta-data, or without the key, reads as 0.
			ptsdkVersion = applicationInfo.metaData.getInt("PTSDK_VERSION");
		}
		DebugLog.logInfo("AppConfig", "PTSDK_META_VERSION: " + ptsdkVersion);
		return ptsdkVersion;
	}

	public static void loadConfig(Activity activity, String configFileName) {
		ptsdkVersion = readPtsdkVersion(activity);
		packageName = activity.getPackageName();
		// Matching is by prefix, so a package such as "com.seleuco.x" or "com.talsavia.emu2.y"
		// sets the flag.
		if (packageName.startsWith("com.seleuco")
				|| packageName.startsWith("com.talsavia.emu")
				|| packageName.startsWith("com.talsavia.emu2")) {
			isEmulator = true;
		} else {
			isEmulator = false;
		}
		try {
			PackageManager packageManager = activity.getPackageManager();
			// versionCode and versionName change only when the lookup succeeds; otherwise they
			// keep earlier values (versionCode starts at 0).
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		DebugLog.logInfo("PTSDK_VERSION", "" + versionCode);
		BufferedReader reader = ResourceUtils.openReader(activity, configFileName);
		// The loop exits only when readLine returns null at the end of the resource.
		while (true) {
			try {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				// "code:" lines are skipped
				if (line.startsWith("code:")) {
					continue;
				}
				if (line.startsWith("vary:")) {
					// The value is everything after the first colon of the trimmed line, so
					// "title: Game" yields " Game" with its leading space kept.
					packageVary = line.substring(line.indexOf(":") + 1);
				} else if (line.startsWith("title:")) {
					gameTitle = line.substring(line.indexOf(":") + 1);
				} else if (line.startsWith("gamepad:")) {
					// A value of 1 hides the mouse, which makes SdkManager.startSession skip the
					// cursor entirely; any other ending shows it.
					if (line.endsWith(":1")) {
						mouseShow = false;
					} else {
						mouseShow = true;
					}
				} else if (line.startsWith("touch")) {
					if (line.endsWith(":0")) {
						touchMode = TOUCH_OFF;
					} else {
						touchMode = TOUCH_ON;
					}
				} else if (line.startsWith("rc:")) {
					if (line.endsWith(":0")) {
						rcMode = RC_OFF;
					} else if (line.endsWith(":1")) {
						rcMode = RC_ON;
					} else if (line.endsWith(":2")) {
						rcMode = RC_TWO;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An optional ptsdk/tc asset overrides the touch setting
		InputStream inputStream = null;
		// A missing asset throws here, and inputStream stays null, so the touch mode from the
		// config lines is kept.
		try {
			inputStream = activity.getAssets().open("ptsdk/tc");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (inputStream != null) {
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			try {
				String touchLine = bufferedReader.readLine();
				if (touchLine != null) {
					touchLine = touchLine.trim();
				}
				// An empty asset file yields null here, which like any value but 0 turns touch on.
				if ("0".equals(touchLine)) {
					touchMode = TOUCH_OFF;
				} else {
					touchMode = TOUCH_ON;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		DebugLog.logInfo("AppConfig", "PTSDK_GAME_NAME: " + gameTitle);
		DebugLog.logInfo("AppConfig", "PTSDK_PACKAGE_VARY: " + packageVary);
		DebugLog.logInfo("AppConfig", "PTSDK_MOUSE_SHOW: " + mouseShow);
		DebugLog.logInfo("AppConfig", "PTSDK_TOUCH: " + touchMode);
	}

	/**
	 * Filled by loadConfig from the PTSDK_VERSION manifest meta-data, or 0 if that is absent.
	 */
	public static int ptsdkVersion;
}
