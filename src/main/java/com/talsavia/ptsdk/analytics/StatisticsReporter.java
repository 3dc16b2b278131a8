package com.talsavia.ptsdk.analytics;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.api.SessionManager;

/**
 * The SDK's analytics events, recorded through SessionManager. Until initAnalytics has run (a
 * Grape activity started without the launcher) every call does nothing.
 */
public class StatisticsReporter {
	private static final String SERVER_URL = "http://analytics.example";
	private static final String APP_KEY = "ptsdk";
	/**
	 * Set only by initAnalytics and never cleared, so events keep being recorded after endSession
	 * or flushEvents.
	 */
	private static boolean initialized = false;

	/** The launcher starts the session: SessionManager counts it as one started activity. */
	public static void initAnalytics(Activity activity) {
		SessionManager.getInstance().init(activity, SERVER_URL, APP_KEY);
		initialized = true;
		SessionManager.getInstance().onStart();
	}

	/** from is "launcher" or "ptgame". */
	public static void reportStart(Activity activity, String from, int padCount) {
		record("start", "from", from, "pads", String.valueOf(padCount));
	}

	/** Sends the pending events and the session's last duration. */
	public static void endSession() {
		if (initialized) {
			SessionManager.getInstance().endSession();
		}
	}

	/** One started activity fewer; when none is left the session ends, sending the events. */
	public static void flushEvents() {
		if (initialized) {
			SessionManager.getInstance().onStop();
		}
	}

	/** action is "add" or "remove"; padCount is the count after the change. */
	public static void reportGamepadAction(Activity activity, int padCount, String action) {
		record("gamepad", "action", action, "pads", String.valueOf(padCount));
	}

	public static void reportMenuOn() {
		record("menu", "action", "on");
	}

	public static void reportMenuOff() {
		record("menu", "action", "off");
	}

	public static void reportHelpView() {
		record("menu", "action", "help");
	}

	public static void reportSetupView() {
		record("menu", "action", "setup");
	}

	public static void reportExit(String from) {
		record("exit", "from", from);
	}

	/** Segmentation comes as name, value pairs. */
	private static void record(String key, String... segmentation) {
		if (!initialized) {
			return;
		}
		Map map = new HashMap();
		for (int i = 0; i < segmentation.length; i += 2) {
			// A repeated name keeps the value given last.
			map.put(segmentation[i], segmentation[i + 1]);
		}
		// Every event is recorded as one occurrence.
		SessionManager.getInstance().recordEvent(key, map, 1);
	}
}
