/*
 * Provides static logging helpers for text, key and motion events and maps. Most of them write to
 * Logcat only while one static flag is on. refreshDebugFlag sets that flag from whether a marker
 * file exists and copies the value into DebugConfig and GlobalFlags, so those classes follow the
 * same switch. Until refreshDebugFlag runs, the flag stays false and the gated helpers print
 * nothing, while logError, logBoolean and logMarker always write.
 */
package com.talsavia.ptsdk.utils;

import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talsavia.ptsdk.debug.DebugConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DebugLog {
	/**
	 * Every gated helper reads this flag, and only refreshDebugFlag writes it.
	 */
	private static boolean debugEnabled = false;

    // debug output is enabled when a "debugco" file exists on external storage
    public static void refreshDebugFlag(){
        String debugFilePath = Environment.getExternalStorageDirectory() + "/debugco";
        File debugFile = new File(debugFilePath);
        // The file is checked on each call, so creating or deleting it takes effect the next time
        // this runs, and the two lines below pass the same value on.
        debugEnabled = debugFile.exists();
        DebugConfig.debugEnabled = debugEnabled;
        ly.count.android.api.GlobalFlags.enabled = debugEnabled;
    }

	public static void logError(String str){
		// Written at error level under a fixed tag, whatever the flag says.
		Log.e("printString", str);
	}

	public static void logKeyEvent(String tag, KeyEvent event, TextView textView) {
		if (debugEnabled) {
			// The same summary line goes to Logcat and, when a view is given, replaces that view's
			// text.
			String s = "Receive Key: DeviceID=" + event.getDeviceId() + ", source=" + event.getSource() + ", KeyCode=" + event.getKeyCode() + ", ScanCode="
					+ event.getScanCode() + ", Action=" + event.getAction();
			Log.i(tag, s);
			if (textView != null) {
				textView.setText(s);
			}
		}
	}

	public static void logMotionEvent(String tag, MotionEvent event, TextView textView) {
		if (debugEnabled == true) {
			int count = event.getPointerCount();
			StringBuffer sb = new StringBuffer();

			// The output is a header, one line per pointer, an action line and a footer, so a
			// two-pointer touch gives five lines in one Logcat entry.
			sb.append("Receive Motion: DeviceId=" + event.getDeviceId() + "src=" + event.getSource() + " ---------------\n");

			for (int i = 0; i != count; i++) {
				sb.append("Index=" + i + ", id=" + event.getPointerId(i) + ", x=" + event.getX(i) + ", y=" + event.getY(i) + ", pressure="
						+ event.getPressure(i) + "\n");
			}
			sb.append("Ext: index=" + event.getActionIndex() + ", action=" + event.getActionMasked() + "\n");
			sb.append("-------------------------------\n");

			Log.i(tag, sb.toString());
			if (textView != null) {
				textView.setText(sb);
			}
		}
	}

	public static void logInfo(String tag, String str) {
		if (debugEnabled) {
			Log.i(tag, str);
		}
	}

	public static void logMap(String tag, HashMap map) {
		if (debugEnabled == true) {
			// Entries are numbered from 0 in the map's iteration order, which a HashMap does not
			// tie to insertion order, and an empty map prints only the dashed footer.
			Set s = map.entrySet();

			int i = 0;
			for (Object obj : s) {

				Map.Entry e = (java.util.Map.Entry) obj;

				Object key = e.getKey();
				Object value = e.getValue();

				Log.i(tag, "[" + i + "]: " + key + " -> " + value);
				i++;
			}
			Log.i(tag, "-------------------------");
		}
	}

	public static void logBoolean(boolean b) {
		Log.e("XXXTestActivity", "!!! boolean: " + b);
	}

	public static void logErrorIfEnabled(String tag, String str) {
		if (debugEnabled) {
			Log.e(tag, str);
		}
	}

	public static void logMarker() {
		Log.e("XXXTestActivity", "!!!!!!!!!!!!--------");
	}

	public static void logGenericMotion(String TAG, MotionEvent event, TextView textView) {
		if (debugEnabled) {
			MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
			// Properties are read for pointer 0, so the event must carry at least one pointer.
			event.getPointerProperties(0, pointerProperties);
			int toolType = pointerProperties.toolType;
			Log.v(TAG, "devid:" + event.getDeviceId() + ", src:" + event.getSource() + ", ToolType:" + toolType + ", Action:" + event.getAction());

			// Only this fixed heading reaches the view, while the axis readings go to Logcat at
			// verbose level.
			String retStr = "---GenericMotionEvent---";
			int currentCount = event.getPointerCount();
			Log.v(TAG, "Pointer Count:" + currentCount);

			Log.v(TAG, "[" + event.getDeviceId() + "][X]:" + event.getAxisValue(MotionEvent.AXIS_X) + "|" + event.getAction());
			Log.v(TAG, "[" + event.getDeviceId() + "][Y]:" + event.getAxisValue(MotionEvent.AXIS_Y) + "|" + event.getAction());
			Log.v(TAG, "[" + event.getDeviceId() + "][Z]:" + event.getAxisValue(MotionEvent.AXIS_Z) + "|" + event.getAction());
			Log.v(TAG, "[" + event.getDeviceId() + "][RZ]:" + event.getAxisValue(MotionEvent.AXIS_RZ) + "|" + event.getAction());
			Log.v(TAG, "[" + event.getDeviceId() + "][HATX]:" + event.getAxisValue(MotionEvent.AXIS_HAT_X) + "|" + event.getAction());
			Log.v(TAG, "[" + event.getDeviceId() + "][HATY]:" + event.getAxisValue(MotionEvent.AXIS_HAT_Y) + "|" + event.getAction());

			Log.v(TAG, "[" + event.getDeviceId() + "][LTRIGGER]:" + event.getAxisValue(MotionEvent.AXIS_LTRIGGER) + "|" + event.getAction());
			Log.v(TAG, "[" + event.getDeviceId() + "][RTRIGGER]:" + event.getAxisValue(MotionEvent.AXIS_RTRIGGER) + "|" + event.getAction());

			if (textView != null) {
				textView.setText(retStr);
			}
		}
	}

	public static void logWarn(String TAG, String str) {
		if (debugEnabled) {
			Log.w(TAG, str);
		}
	}
}
