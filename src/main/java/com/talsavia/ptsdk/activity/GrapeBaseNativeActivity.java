/*
 * NativeActivity base that binds itself to the SdkManager singleton on create and forwards start,
 * stop, resume and pause to it. It leaves the window as NativeActivity sets it. Every motion and
 * key event is logged and passed to the NativeActivity dispatch without being offered to
 * SdkManager.
 */
package com.talsavia.ptsdk.activity;

import android.app.NativeActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.SdkManager;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.download.TipToast;
import com.talsavia.ptsdk.utils.DebugLog;

public class GrapeBaseNativeActivity extends NativeActivity {

	private SdkManager inputHandler;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		GlobalData.updateDisplay(this);

		inputHandler = SdkManager.getInstance();
		inputHandler.bindActivity(this);
		
		TipToast.show(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		inputHandler.onActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		// SdkManager hears of the stop before the platform's onStop runs. This is the reverse of
		// onStart, where super runs first.
		inputHandler.onActivityStop(this);
		super.onStop();
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		
		boolean handled = false;
		
		DebugLog.logInfo("GrapeBaseNativeActivity", "Java ->>>>>>>>>><<<<<<<<<<<<<<--- dispatchGenericMotionEvent");
		
		if(super.dispatchGenericMotionEvent(ev)) {
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		DebugLog.logInfo("GrapeBaseNativeActivity", "Java ->>>>>>>>>><<<<<<<<<<<<<<--- dispatchKeyEvent");

		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		inputHandler.onActivityResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		inputHandler.onActivityPause(this);
	}
}
