/*
 * Shows a short toast on each ACTION_DOWN on the image in TestNativeActivity and returns true, so
 * that view consumes the entire gesture.
 */
package com.talsavia.ptsdk.test;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

class NativeTouchListener implements View.OnTouchListener{
	final TestNativeActivity activity;
	
	NativeTouchListener(TestNativeActivity activity){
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
