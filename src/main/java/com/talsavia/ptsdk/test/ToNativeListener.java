/*
 * Click listener for TestActivity's native button that starts TestNativeActivity from the activity
 * it holds.
 */
package com.talsavia.ptsdk.test;

import android.content.Intent;
import android.view.View;

class ToNativeListener implements View.OnClickListener{
	final TestActivity activity;
	ToNativeListener(TestActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, TestNativeActivity.class);
		activity.startActivity(intent);
	}
}
