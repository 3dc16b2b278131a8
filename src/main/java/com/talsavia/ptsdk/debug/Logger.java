/*
 * Writes an info-level log line under one fixed tag, with the caller's tag prefixed to the
 * message, only while DebugConfig.debugEnabled is true.
 */
package com.talsavia.ptsdk.debug;

import android.util.Log;

public class Logger {

	public static void log(String tag, String message) {

		if (!DebugConfig.debugEnabled) {
			return;
		}

		Log.i("putaogm", tag + " : " + message);

	}

}
