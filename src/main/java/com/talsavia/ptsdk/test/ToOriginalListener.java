/*
 * Click listener for TestActivity's third button that starts TestOriginalActivity from the
 * activity it holds.
 */
package com.talsavia.ptsdk.test;

import android.content.Intent;
import android.view.View;

class ToOriginalListener implements View.OnClickListener{
	final TestActivity activity;
	ToOriginalListener(TestActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, TestOriginalActivity.class);
		activity.startActivity(intent);
	}

}
