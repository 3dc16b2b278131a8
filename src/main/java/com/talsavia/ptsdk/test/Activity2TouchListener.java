/*
 * Shows a short toast on each ACTION_DOWN on the view it is attached to and returns true, so that
 * view consumes the whole gesture.
 */
package com.talsavia.ptsdk.test;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

class Activity2TouchListener implements View.OnTouchListener{
	final TestActivity2 activity;

	Activity2TouchListener(TestActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			Toast.makeText(activity, "Image is clicked", Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
