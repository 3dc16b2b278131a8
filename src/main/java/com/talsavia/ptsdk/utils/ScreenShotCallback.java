/*
 * Receives a captured frame: a Bitmap, or a JPEG path String.
 */
package com.talsavia.ptsdk.utils;

public interface ScreenShotCallback {
	public void onCaptured(Object object);
}
