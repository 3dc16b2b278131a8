/*
 * Declares a single callback with no arguments for a confirm action.
 */
package com.talsavia.ptsdk.download;

public interface OnConfirmListener {

	public void onConfirm();
}
