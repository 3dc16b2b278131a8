/*
 * Confirm handler passed to DownloadProgressView: it pauses the downloader if there is one,
 * removes the current view and falls back to upgradeResource.
 */
package com.talsavia.ptsdk.activity;

import com.talsavia.ptsdk.download.OnConfirmListener;

class MainCancelListener implements OnConfirmListener {
    final PTMainActivity activity;

    MainCancelListener(final PTMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        if (this.activity.downloader != null) {
            this.activity.downloader.pause();
        }
        this.activity.removeView(this.activity.currentView);
        this.activity.upgradeResource();
    }
}
