/*
 * Static state shared across the SDK: the current activity, menu controller, toast handler, event
 * injector and screen size.
 */
package com.talsavia.ptsdk.core.state;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.talsavia.ptsdk.core.ToastHandler;
import com.talsavia.ptsdk.input.dispatch.EventInjector;
import com.talsavia.ptsdk.menu.MenuController;
import com.talsavia.ptsdk.utils.DebugLog;

public class GlobalData {
	/**
	 * Holds the platform data directory with "/data/" appended.
	 */
	public static final String dataDirectory = Environment.getDataDirectory() + "/data/";
	public static EventInjector eventInjector;
	public static int screenWidth;
	public static int screenHeight;
	public static ToastHandler toastHandler;
	public static MenuController menuController;
	public static Activity currentActivity;

	/**
	 * Records the activity and takes the pixel size from the default display's metrics;
	 * screenWidth and screenHeight stay 0 until this is called.
	 */
	public static void updateDisplay(Activity activity) {
		currentActivity = activity;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		DebugLog.logInfo("GlobalData", "Resolution: " + screenWidth + "x" + screenHeight);
	}
}
