/*
 * Second test screen on GrapeBaseActivity: it loads a layout and adds a toast listener to an
 * image. Key events go straight to the base class. Any touch event that reaches the activity is
 * logged into lucentText and starts GrapeFullBaseOriginalActivity.
 */
package com.talsavia.ptsdk.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.hub.R;
import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.activity.GrapeFullBaseOriginalActivity;
import com.talsavia.ptsdk.utils.DebugLog;

public class TestActivity2 extends GrapeBaseActivity {
	private TextView lucentText;
	private ImageView touchImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hub_activity_account_edit_birthday);
		lucentText = (TextView) findViewById(R.color.HubLucent);
		touchImage = (ImageView) findViewById(R.color.HubClear);
		touchImage.setOnTouchListener(new Activity2TouchListener(this));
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
		DebugLog.logMotionEvent("TestActivity2", event, lucentText);
		Intent intent = new Intent(this, GrapeFullBaseOriginalActivity.class);
		startActivity(intent);
		return super.onTouchEvent(event);
	}
}
