package com.daldavel.inotia4.normal.freefull.google.cn.android.common;

import android.os.Bundle;

import com.daldavel.wrapper.WrapperUserDefined;
import com.talsavia.ptsdk.activity.GrapeBaseActivity;

/**
 * The game's activity: the SDK's input, cursor and menu come from GrapeBaseActivity, and the
 * native engine reaches it through WrapperUserDefined.
 */
public class MainActivity extends GrapeBaseActivity {
	// charset WrapperUserDefined encodes and decodes the engine's strings with
	public String TextEncodingType = "UTF-8";

	static {
		// Loaded once, when the class is first initialized, so the engine's native methods are
		// bound before onCreate runs.
		System.loadLibrary("main");
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The wrapper is handed this activity only after super.onCreate has run.
		WrapperUserDefined.getInstance().setActivity(this);
		WrapperUserDefined.getInstance().copyFmodAsset();
	}
}
