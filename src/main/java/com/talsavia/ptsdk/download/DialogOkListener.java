/*
 * Forwards a click on the update dialog's confirm button to the dialog's action listener; if no
 * listener is set, the click does nothing.
 */
package com.talsavia.ptsdk.download;

import android.view.View;

class DialogOkListener implements View.OnClickListener
{
	
	final UpdateDialogView dialog;

	DialogOkListener(UpdateDialogView dialog)
	{
		this.dialog = dialog;
	}
	@Override
	public void onClick(View v)
	{
		if (dialog.listener != null)
		{
			dialog.listener.onConfirm();
		}
	}
	
}
