package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.utils.ScreenShotCallback;

class CaptureListener implements ScreenShotCallback {
	CaptureListener(SdkManager manager) {
	}

	@Override
	public void onCaptured(Object object) {
	}
}
