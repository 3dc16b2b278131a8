package com.talsavia.ptsdk.analytics;

import android.app.Activity;

public class StatisticsReporter {
	public static void initAnalytics(Activity activity) {
	}

	public static void reportStart(Activity activity, String from, int padCount) {
	}

	public static void endSession() {
	}

	public static void flushEvents() {
	}

	public static void reportGamepadAction(Activity activity, int padCount, String action) {
	}

	public static void reportMenuOn() {
	}

	public static void reportMenuOff() {
	}

	public static void reportHelpView() {
	}

	public static void reportSetupView() {
	}

	public static void reportExit(String from) {
	}
}
