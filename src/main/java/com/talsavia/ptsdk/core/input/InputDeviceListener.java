/*
 * Callback keyed by device id, told when input devices come or go.
 */
package com.talsavia.ptsdk.core.input;

public interface InputDeviceListener {
	public int getDeviceId();

	public void onDeviceAdded();

	public void onDeviceRemoved();
}
