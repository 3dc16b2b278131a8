/*
 * Listener for the update dialog's two choices. Cancel removes the dialog and goes on to
 * upgradeResource. Confirm swaps in a progress view, then either installs an already downloaded
 * APK whose MD5 matches the expected sign or starts a fresh download.
 */
package com.talsavia.ptsdk.activity;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.download.DownloadProgressView;
import com.talsavia.ptsdk.download.UpdateActionListener;
import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.Md5Utils;
import com.talsavia.ptsdk.utils.StorageUtils;

import java.io.File;

class MainDownloadListener implements UpdateActionListener {
    final PTMainActivity activity;

    MainDownloadListener(final PTMainActivity activity) { this.activity = activity; }

    @Override
    public void onCancel() {
        this.activity.removeView(this.activity.currentView);
        this.activity.upgradeResource();
    }

    @Override
    public void onConfirm() {
        this.activity.removeView(this.activity.currentView);
        this.activity.addViewToRoot(new DownloadProgressView(this.activity,
                this.activity.handler,
                new MainCancelListener(this.activity)));
        // The progress view is already on screen, so a null upgradeDir turns it into a failure
        // message instead of starting any work.
        if (PTMainActivity.upgradeDir == null) {
            this.activity.showUpdateFailed("存储空间不足");
            return;
        }
        DebugLog.logInfo(PTMainActivity.TAG, "FileSize:" + this.activity.remoteSize + ", Download Path:" + PTMainActivity.upgradeDir);
        if (new File(PTMainActivity.upgradeDir + PTMainActivity.apkName).exists()) {
            if (Md5Utils.checkMd5(this.activity.sign, PTMainActivity.upgradeDir + PTMainActivity.apkName)) {
                StorageUtils.installApk(PTMainActivity.upgradeDir + PTMainActivity.apkName);
                this.activity.finish();
                return;
            }
            // A leftover APK whose MD5 does not match is removed, along with other files in the
            // directory whose names start with the package name, before downloading again.
            StorageUtils.deleteFilesWithPrefix(PTMainActivity.upgradeDir, AppConfig.packageName);
        }
        this.activity.startDownload();
    }
}
