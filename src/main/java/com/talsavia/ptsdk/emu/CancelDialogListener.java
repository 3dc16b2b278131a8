/*
 * Negative-button handler of the exit dialog: cancelling the dialog dismisses it and leaves the
 * app running.
 */
package com.talsavia.ptsdk.emu;

import android.content.DialogInterface;

class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
    final ExitConfirmTask exitTask;

    CancelDialogListener(ExitConfirmTask exitTask) {
        this.exitTask = exitTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
