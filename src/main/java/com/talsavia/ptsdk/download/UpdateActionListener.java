/*
 * Callback pair that the update dialog calls when the user confirms or cancels.
 */
package com.talsavia.ptsdk.download;

public interface UpdateActionListener {

	public void onConfirm();

	public void onCancel();
}
