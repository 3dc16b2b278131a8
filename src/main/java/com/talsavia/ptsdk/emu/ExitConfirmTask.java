/*
 * Builds and shows the exit confirmation dialog over GlobalData.currentActivity; PEInterface posts
 * it to a handler, so it runs on that handler's thread.
 */
package com.talsavia.ptsdk.emu;

import android.app.AlertDialog;

import com.talsavia.ptsdk.core.state.GlobalData;

class ExitConfirmTask implements Runnable {
    final PEInterface peInterface;

    ExitConfirmTask(PEInterface peInterface) {
        this.peInterface = peInterface;
    }

    @Override
    public void run() {
        AlertDialog.Builder ad = new AlertDialog.Builder(GlobalData.currentActivity);
        // Not cancellable, so only one of the two buttons closes it.
        ad.setMessage("确定退出?").setCancelable(false)
                .setPositiveButton("是", new KillProcessListener(this))
                .setNegativeButton("否", new CancelDialogListener(this));
        AlertDialog alert = ad.create();
        alert.show();
    }
}
