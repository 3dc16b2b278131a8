/*
 * Forwards a click to the callback of a DownloadProgressView, calling onConfirm only when that
 * callback is set.
 */
package com.talsavia.ptsdk.download;

import android.view.View;

class UpdateOkListener implements View.OnClickListener
{
	
	final DownloadProgressView dialog;

	UpdateOkListener(DownloadProgressView dialog)
	{
		this.dialog = dialog;
	}
	@Override
	public void onClick(View v)
	{
		if (dialog.callback != null)
		{
			dialog.callback.onConfirm();
		}
	}
	
}
