/*
 * Runnable that shows the splash only when the activity has no current view, leaving any view
 * already on screen in place.
 */
package com.talsavia.ptsdk.activity;

class DownloadCheckRunnable implements Runnable {
    final PTMainActivity activity;

    DownloadCheckRunnable(final PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.currentView == null) {
            this.activity.showSplash();
        }
    }
}
