/*
 * Positive-button handler of the exit dialog: it kills this app's own process at once, ignoring
 * the dialog and which.
 */
package com.talsavia.ptsdk.emu;

import android.content.DialogInterface;

class KillProcessListener implements DialogInterface.OnClickListener {
    final ExitConfirmTask exitTask;

    KillProcessListener(ExitConfirmTask exitTask) {
        this.exitTask = exitTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
