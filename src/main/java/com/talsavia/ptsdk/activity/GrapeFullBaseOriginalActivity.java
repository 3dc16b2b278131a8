/*
 * Full-screen activity base that binds to SdkManager and forwards lifecycle calls like
 * GrapeBaseOriginalActivity, but shows no TipToast on create. Back, start and menu keys go to
 * SdkManager. Every other first press or release goes through the normal dispatch.
 */
package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.talsavia.ptsdk.core.SdkManager;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.state.GlobalData;

public class GrapeFullBaseOriginalActivity extends Activity {

	private SdkManager inputHandler;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GlobalData.updateDisplay(this);

		inputHandler = SdkManager.getInstance();
		inputHandler.bindActivity(this);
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean handled = true;
		if (event.getRepeatCount() == 0) {
			int keycode = InputDeviceManager.getInstance().mapKeyEvent(event);
			// Back and start are tested on the InputDeviceManager-mapped code, but menu on the raw
			// key code, so a key counts as menu only when its raw code is menu.
			if (keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_BUTTON_START
					|| event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				return inputHandler.dispatchKeyEvent(event);
			}
			// Repeated events skip this branch and return true without being dispatched.
			handled = super.dispatchKeyEvent(event);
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
