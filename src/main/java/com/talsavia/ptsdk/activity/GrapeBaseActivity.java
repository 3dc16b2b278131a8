/*
 * Full-screen base activity that hands lifecycle callbacks and input to the shared SdkManager
 * singleton. onCreate binds the activity to SdkManager, and onStart, onStop, onResume and onPause
 * forward to it. Motion and key events whose device id equals InputEventBuilder.DEVICE_ID go
 * straight to the normal Android dispatch. Other events are offered to SdkManager first and reach
 * the view tree only if it declines them.
 */
package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.SdkManager;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.download.TipToast;
import com.talsavia.ptsdk.utils.DebugLog;

public class GrapeBaseActivity extends Activity {

	private SdkManager inputHandler;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// requestWindowFeature must run before any content view is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GlobalData.updateDisplay(this);

		// inputHandler is set only here and every later callback uses it, so a subclass must call
		// super.onCreate before anything else.
		inputHandler = SdkManager.getInstance();
		inputHandler.bindActivity(this);

		TipToast.show(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		inputHandler.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		inputHandler.onActivityStop(this);
		super.onStop();
	}

	/**
	 * Public hooks that let outside code run this activity's resume and pause paths, including the
	 * SdkManager notifications.
	 */
	public void invokeResume() {
		this.onResume();
	}

	public void invokePause() {
		this.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		DebugLog.logInfo("dispatchTouchEvent---->", "----- event deviceid "
				+ ev.getDeviceId() + "----- event source:" + ev.getSource());

		DebugLog.logGenericMotion("GrapeBaseActivity", ev, null);

		if (super.dispatchTouchEvent(ev)) {
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		boolean handled = false;

		DebugLog.logInfo("GrapeBaseActivity", "----- event deviceid "
				+ ev.getDeviceId() + "----- event source:" + ev.getSource());

		DebugLog.logGenericMotion("GrapeBaseActivity", ev, null);

		if (ev.getDeviceId() == InputEventBuilder.DEVICE_ID) {
			DebugLog.logInfo("GrapeBaseActivity", ">>>>>>>>>><<<<<<<<<<<<<<");

			if (super.dispatchGenericMotionEvent(ev)) {
				handled = true;
			}
		} else {
			if (inputHandler.dispatchMotionEvent(ev)) {
				handled = true;
			} else {
				if (super.dispatchGenericMotionEvent(ev)) {
					handled = true;
				}
			}
		}

		return handled;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Starts true, so a repeated key event from a device other than DEVICE_ID is reported
		// handled and dropped without reaching SdkManager or the view tree.
		boolean handled = true;

		DebugLog.logKeyEvent("GrapeBaseActivity", event, null);

		// Key code 2014 is consumed on both down and up, and only the down event calls
		// takeScreenshot(1).
		if (event.getKeyCode() == 2014) {

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				inputHandler.takeScreenshot(1);
			}
		} else {

			if (event.getDeviceId() == InputEventBuilder.DEVICE_ID) {
				handled = super.dispatchKeyEvent(event);
			} else {
				if (event.getRepeatCount() == 0) {
					if (inputHandler.dispatchKeyEvent(event)) {
						handled = true;
					} else {
						handled = super.dispatchKeyEvent(event);
					}
				}
			}
		}

		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		inputHandler.onActivityResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		inputHandler.onActivityPause(this);
	}
}
