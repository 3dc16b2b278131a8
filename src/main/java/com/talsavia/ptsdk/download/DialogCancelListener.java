/*
 * Forwards a click on the update dialog's cancel button to the dialog's action listener; if no
 * listener is set, the click does nothing.
 */
package com.talsavia.ptsdk.download;

import android.view.View;

class DialogCancelListener implements View.OnClickListener
{
	
	final UpdateDialogView dialog;

	DialogCancelListener(UpdateDialogView dialog)
	{
		this.dialog = dialog;
	}
	@Override
	public void onClick(View v)
	{
		if (dialog.listener != null)
		{
			dialog.listener.onCancel();
		}
	}
	
}
