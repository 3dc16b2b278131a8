/*
 * Test screen built on GrapeBaseActivity. onCreate loads a layout, adds a toast listener to an
 * image and three buttons that open TestActivity2, TestNativeActivity and TestOriginalActivity. It
 * also lists the packages whose activities answer a custom intent action. Key, touch and
 * generic-motion events are logged through DebugLog into lucentText.
 */
package com.talsavia.ptsdk.test;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.hub.R;
import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.activity.MainCore;
import com.talsavia.ptsdk.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends GrapeBaseActivity {
	private TextView lucentText;
	private TextView grayText;
	private TextView infoText;
	private ImageView touchImage;
	private Button navButton;
	private Button nativeButton;
	private Button originalButton;

	/**
	 * Adds one package name for each activity that resolves the action, so a package with two
	 * matching activities appears twice. If nothing matches, the list is empty.
	 */
	private ArrayList<String> queryPackageNames() {
		ArrayList<String> rc = new ArrayList<String>();
		Intent intent = new Intent("ptsdk.action.ORIGINAL_MAIN", null);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, 0);
		for (ResolveInfo rti : list) {
			rc.add(rti.activityInfo.packageName);
		}
		return rc;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hub_activity_account_edit_auth);
		// The instance is not kept, so anything it does happens inside its constructor.
		new MainCore();
		lucentText = (TextView) findViewById(R.color.HubLucent);
		grayText = (TextView) findViewById(R.color.HubGray);
		infoText = (TextView) findViewById(R.color.HubBlack);
		touchImage = (ImageView) findViewById(R.color.HubClear);
		touchImage.setOnTouchListener(new MainTouchListener(this));
		navButton = (Button) findViewById(R.color.HubPureBlack);
		navButton.setOnClickListener(new ToActivity2Listener(this));
		nativeButton = (Button) findViewById(R.color.HubPressedGray);
		nativeButton.setOnClickListener(new ToNativeListener(this));
		originalButton = (Button) findViewById(R.color.HubComment);
		originalButton.setOnClickListener(new ToOriginalListener(this));
		DebugLog.logMarker();
		DebugLog.logBoolean(true);
		DebugLog.logError("xxccdd");
		
		// Writes one package name per line into infoText, or "Empty" when no activity matched.
		ArrayList<String> pkgs = queryPackageNames();
		if(pkgs.size() != 0){
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<pkgs.size(); i++){
				sb.append(pkgs.get(i)+"\n");
			}
			infoText.setText(sb);
		}else{
			infoText.setText("Empty");
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		DebugLog.logGenericMotion("TestActivity", event, lucentText);
		return super.onGenericMotionEvent(event);
	}

	/**
	 * Returns true without calling super, so the activity's default key handling, back included,
	 * never runs for key downs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.logKeyEvent("TestActivity", event, lucentText);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		DebugLog.logKeyEvent("TestActivity", event, lucentText);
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
		// Logged first, then handed to the default handling.
		DebugLog.logMotionEvent("TestActivity", event, lucentText);
		return super.onTouchEvent(event);
	}

}
