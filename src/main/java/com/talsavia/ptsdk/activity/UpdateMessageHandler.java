/*
 * Handler that turns update and download messages into actions on PTMainActivity by message code.
 * 2001 shows the update dialog, or skips to upgradeResource when there is no URL. 2002 updates the
 * progress view, and 2003 only logs. 2004 installs the APK and finishes the activity. 3001 shows a
 * failure message, and 1688 leads to the splash.
 */
package com.talsavia.ptsdk.activity;

import android.os.Handler;
import android.os.Message;

import com.talsavia.ptsdk.download.DownloadProgressView;
import com.talsavia.ptsdk.download.UpdateDialogView;
import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.StorageUtils;

import java.io.File;

class UpdateMessageHandler extends Handler {

	UpdateMessageHandler(final PTMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		int what = msg.what;
		DebugLog.logInfo("PTHandler", "handleMessage, msg=" + msg.what);

		switch (what) {
		case 1688:
			DebugLog.logInfo("PTHandler", "Update finished!!");
			// Keeps the splash from appearing sooner than 4 s after upgradeStartTime. Finishing at
			// 1500 ms schedules the remaining 2500 ms, while anything past 4000 ms shows the
			// splash at once.
			long elapse = System.currentTimeMillis()
					- this.activity.upgradeStartTime;
			if (elapse > 4000) {
				this.activity.showSplash();
				return;
			}
			this.activity
					.scheduleDelayed(4000L - elapse);
			return;

		case 2003:
			DebugLog.logInfo("PTHandler", "Download Start: " + msg.arg1);
			return;

		case 2004:
			File tmpFile;
			DebugLog.logInfo("PTHandler", "Install APK: " + msg.arg1);

			// A finished download may still carry the _tmp suffix; renaming it gives the file the
			// name the install call uses.
			tmpFile = new File(PTMainActivity.upgradeDir + PTMainActivity.apkName + "_tmp");
			if(tmpFile.exists()) {
				tmpFile.renameTo(new File(PTMainActivity.upgradeDir + PTMainActivity.apkName));
			}
			
			StorageUtils.installApk(PTMainActivity.upgradeDir + PTMainActivity.apkName);
			this.activity.finish();
			return;

		case 2002:
			DebugLog.logInfo("PTHandler", "Progress: " + msg.arg1 + "/"
					+ msg.arg2);
			// Relies on the current view being the DownloadProgressView added on confirm.
			if (this.activity.currentView != null) {
				// A zero total is replaced by 1 of 100 instead of being passed on.
				if (msg.arg2 == 0) {
					((DownloadProgressView) (this.activity.currentView))
							.updateProgress(1L, 100L);
				} else {
					((DownloadProgressView) (this.activity.currentView))
							.updateProgress(msg.arg1, msg.arg2);
				}
			}
			return;

		case 3001:
			DebugLog.logInfo("PTHandler", "Download Err: " + msg.arg1);
			if (msg.arg1 == 1)
				this.activity.showUpdateFailed("文件校验错误");
			else if (msg.arg1 == 2)
				this.activity.showUpdateFailed("网络错误");
			else if (msg.arg1 == 3)
				this.activity.showUpdateFailed("文件读写错误");
			else {
				// Any error code other than 1 to 3 gets the same message as code 2.
				this.activity.showUpdateFailed("网络错误");
			}
			return;

		case 2001:
			DebugLog.logInfo("PTHandler", "DownloadUrl: " + this.activity.downloadUrl
					+ ", Size: " + this.activity.remoteSize);

			if (this.activity.downloadUrl == null) {
				this.activity.upgradeResource();
			} else {
				this.activity.addViewToRoot(new UpdateDialogView(
						this.activity, this.activity.handler,
						new MainDownloadListener(this.activity)));
			}
		}
		return;
	}

	final PTMainActivity activity;
}
