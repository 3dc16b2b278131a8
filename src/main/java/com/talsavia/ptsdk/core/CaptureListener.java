package com.talsavia.ptsdk.core;

import android.os.Message;

import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.utils.ScreenShotCallback;

/**
 * Set by SdkManager.takeScreenshot. In save mode 1 GLScreenShot hands over the saved JPEG's path
 * on the GL thread; the player is told where it went through the main thread's toast handler.
 */
class CaptureListener implements ScreenShotCallback {
	CaptureListener(SdkManager manager) {
	}

	@Override
	public void onCaptured(Object object) {
		Message message = Message.obtain();
		// 1 is the only what ToastHandler shows; any other value would be dropped silently.
		message.what = 1;
		message.obj = "截图已保存: " + object;
		// Sent from the GL thread; the handler shows the toast on the main thread.
		GlobalData.toastHandler.sendMessage(message);
	}
}
