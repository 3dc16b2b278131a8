/*
 * Click listener for TestActivity's navigation button that starts TestActivity2 from the activity
 * it holds.
 */
package com.talsavia.ptsdk.test;

import android.content.Intent;
import android.view.View;

class ToActivity2Listener implements View.OnClickListener{
	final TestActivity activity;
	ToActivity2Listener(TestActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
			Intent intent = new Intent(activity, TestActivity2.class);
			activity.startActivity(intent);
		}

}
