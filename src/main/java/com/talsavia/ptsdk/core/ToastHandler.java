package com.talsavia.ptsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Handler on the main thread of the activity that created it: message 1 shows its text as a
 * toast, and posted tasks (exit dialog, exit game) run on that thread.
 */
public class ToastHandler extends Handler {
	private final Activity activity;

	public ToastHandler(Activity activity) {
		// The main looper, so a message sent from any thread shows its toast on the UI thread.
		super(activity.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			// obj must be a String; another type throws ClassCastException here.
			Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
		}
	}
}
