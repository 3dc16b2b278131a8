/*
 * Test screen on GrapeBaseNativeActivity using the same layout as TestActivity, with a toast
 * listener on the image. Key events pass to the base class, and touch events are logged into
 * lucentText before passing on.
 */
package com.talsavia.ptsdk.test;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.hub.R;
import com.talsavia.ptsdk.activity.GrapeBaseNativeActivity;
import com.talsavia.ptsdk.utils.DebugLog;

public class TestNativeActivity extends GrapeBaseNativeActivity {
	private TextView lucentText;
	private ImageView touchImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hub_activity_account_edit_auth);
		lucentText = (TextView) findViewById(R.color.HubLucent);
		touchImage = (ImageView) findViewById(R.color.HubClear);
		touchImage.setOnTouchListener(new NativeTouchListener(this));
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Logs under the tag "TestNativeActivity2", not the class name, so filter the log by that
		// tag.
		DebugLog.logMotionEvent("TestNativeActivity2", event, lucentText);
		return super.onTouchEvent(event);
	}
}
