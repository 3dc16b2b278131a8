/*
 * Test screen on GrapeBaseOriginalActivity. It loads a layout, looks up three text views and
 * writes a marker, a boolean and an error line to DebugLog at creation. Key, touch and
 * generic-motion events are logged into grayText.
 */
package com.talsavia.ptsdk.test;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.daldavel.hub.R;
import com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity;
import com.talsavia.ptsdk.utils.DebugLog;

public class TestOriginalActivity extends GrapeBaseOriginalActivity {
	private TextView lucentText;
	private TextView grayText;
	private TextView blackText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hub_activity_account_edit_bloodtype);
		lucentText = (TextView) findViewById(R.color.HubLucent);
		grayText = (TextView) findViewById(R.color.HubGray);
		blackText = (TextView) findViewById(R.color.HubBlack);
		DebugLog.logMarker();
		DebugLog.logBoolean(true);
		DebugLog.logError("xxccdd");
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		DebugLog.logGenericMotion("TestOriginalActivity", event, grayText);
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.logKeyEvent("TestOriginalActivity", event, grayText);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		DebugLog.logKeyEvent("TestOriginalActivity", event, grayText);
		return true;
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
		// Logged into grayText, then handed to the default handling.
		DebugLog.logMotionEvent("TestOriginalActivity", event, grayText);
		return super.onTouchEvent(event);
	}

}
