/*
 * Drives a full-screen launch screen that shows a logo and spinner, unpacks a bundled zip asset
 * into the app's data directory once, reports the start to analytics, and picks an upgrade
 * directory before starting an update check on a background thread. The check thread writes the
 * package-private fields downloadUrl, sign, remoteVersion, remoteSdk, remoteSize and apkName, then
 * posts a message to the shared UpdateMessageHandler. Methods such as startDownload,
 * upgradeResource, showSplash and showUpdateFailed are not called within this class; they are left
 * package-private for other classes in the package. While canExit is set and no view holds focus,
 * any key or touch opens the original game's activity and finishes this one.
 */
package com.talsavia.ptsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsavia.ptsdk.analytics.StatisticsReporter;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.ToastHandler;
import com.talsavia.ptsdk.core.input.GamepadConnectionNotifier;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.download2.DownloadTask;
import com.talsavia.ptsdk.update.UpdateManager;
import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.ResourceUtils;
import com.talsavia.ptsdk.utils.StorageUtils;
import com.talsavia.ptsdk.download.DownloadProgressView;
import com.talsavia.ptsdk.download.SpinningImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PTMainActivity extends Activity {

	/**
	 * Starts null and is set in onCreate only when external or internal storage has enough free
	 * space.
	 */
	static String upgradeDir;
	/**
	 * Built by UpdateCheckThread from the package name and sign; startDownload appends "_tmp" to
	 * it for the file being downloaded.
	 */
	static String apkName;

	private InputDeviceManager deviceManager;
	static String TAG = "PTMainActivity";
	RelativeLayout rootLayout;
	View currentView;
	UpdateMessageHandler handler;
	boolean canExit = false; // when set, a key press or touch starts the
								// original game's main activity.

	String remoteVersion = "0";
	String remoteSdk = "0";
	String downloadUrl = null;
	String sign = "0";
	long remoteSize = 0;

	DownloadTask downloader;
	long upgradeStartTime;
	private SpinningImageView loadingView;

	/**
	 * Needs the handler created in onCreate, otherwise this throws.
	 */
	void scheduleDelayed(long delay) {
		this.handler.postDelayed(new ActivityTaskRunnable(this), delay);
	}

	/**
	 * Centers a fixed 850x500 px box and makes it currentView, so onKeyDown forwards keys to it.
	 */
	void addViewToRoot(View v) {
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				850, 500);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addRule(RelativeLayout.CENTER_VERTICAL);

		this.rootLayout.addView(v, layout);
		v.requestFocus();
		this.currentView = v;
	}

	/**
	 * Removes every child, including the logo and spinner added by showLogo.
	 */
	private void clearLoading() {
		loadingView.stopSpin();
		this.rootLayout.removeAllViews();
	}

	/**
	 * Calling finish keeps this screen off the back stack after the game opens.
	 */
	private void openOriginalMain() {
		Intent intent = new Intent();
		intent.setPackage(AppConfig.packageName);
		intent.setAction("ptsdk.action.ORIGINAL_MAIN");
		startActivity(intent);
		finish();
	}

	private void extractAssets() { // unzip the assets' file to data dir if the
									// extracted dir does not exist yet
		File rootDir = new File(getApplicationInfo().dataDir
				+ "/files/extracted");
		// The directory's existence is the only marker of a finished extraction; a failed run
		// deletes it so the next start tries again.
		if (rootDir.exists())
			return;

		rootDir.mkdirs();

		// Entry names are resolved against the data directory itself, not against the extracted
		// marker directory.
		String outDir = getApplicationInfo().dataDir;

		InputStream is;
		try {
			// AssetManager.open reports a missing asset by throwing; in that case the marker
			// directory made above stays in place.
			if ((is = getAssets().open("ptsdk/e/e.b")) == null) {
				return;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		if (!outDir.endsWith("/")) {
			outDir += "/";
		}

		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		try {

			ZipEntry ze;
			byte[] buffer = new byte[4096];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				File file = new File(outDir + ze.getName());

				if (!ze.isDirectory()) {
					File parentDir = file.getParentFile();
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}

					FileOutputStream fout = new FileOutputStream(file);
					try {
						// read returns -1 at the end of the current entry, so this copies exactly
						// one entry.
						while ((count = zis.read(buffer)) > 0) {
							fout.write(buffer, 0, count);
						}
					} finally {
						fout.close();
					}
				} else {
					file.mkdirs();
				}

				zis.closeEntry();
			}

		} catch (IOException e) {
			e.printStackTrace();
			deleteTree(rootDir); // the next start extracts again
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; listFiles
	 * gives null for plain files, which ends the recursion.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		f.delete();
	}

	final void upgradeResource() {
		DebugLog.logInfo(TAG, "---Upgrade Resource---");
		upgradeStartTime = System.currentTimeMillis();

		// Creating the flag file checked by isUpdateDisabled skips the resource updater and goes
		// straight to the splash.
		if (isUpdateDisabled()) {
			DebugLog.logInfo(TAG, "Update disabled");
			showSplash();
		} else {
			DebugLog.logInfo(TAG, "Update enabled");
			this.loadingView.startSpin();
			UpdateManager updater = new UpdateManager();
			updater.startUpdate(this.getPackageName(), AppConfig.packageVary,
					handler);
		}
	}

	/**
	 * Tries "1.p", then "dft.p" as the background; if neither loads it opens the original
	 * activity, yet the icon loop below still runs.
	 */
	final void showSplash() {
		this.clearLoading();
		Bitmap bm = ResourceUtils.loadBitmap(this, "1.p");
		if (bm != null) {
			rootLayout.setBackgroundDrawable(new BitmapDrawable(bm));
		} else {
			bm = ResourceUtils.loadBitmap(this, "dft.p");
			if (bm != null) {
				rootLayout.setBackgroundDrawable(new BitmapDrawable(bm));
			} else {
				this.openOriginalMain();
			}
		}


        // Shows one 96x96 icon per input device, up to four; left margins are i*106+30, giving 30,
        // 136, 242 and 348 px, a 10 px gap between icons.
        for (int i = 0; i< deviceManager.getDeviceCount(); i++) {
            String file = null;

            switch (i) {
                case 0:
                    file = "i/g1.p";
                    break;

                case 1:
                    file = "i/g2.p";
                    break;

                case 2:
                    file = "i/g3.p";
                    break;

                case 3:
                    file = "i/g4.p";
                    break;

                default:
                    break;
            }

            if (file != null) {
                bm = ResourceUtils.loadBitmap(this, file);
                ImageView v = new ImageView(this);
                v.setBackgroundDrawable(new BitmapDrawable(bm));
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(96, 96);
                layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                layout.setMargins(i * 106 + 30, 40, 0, 0);
                this.rootLayout.addView(v, layout);
            }
        }

		// Posts CornerIconRunnable to run 2 s after the splash appears.
		this.handler.postDelayed(new CornerIconRunnable(this), 2000);
	}

	private boolean isUpdateDisabled() {
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/ptsdkdisableupdate");
		if (f.exists()) {
			return true;
		}
		return false;
	}

	private void checkApkUpdate() {
		DebugLog.logInfo(TAG, "---Check APK Update---");
		if (!isUpdateDisabled()) {
			this.loadingView.startSpin();

			// Example: package "a.b", vary "x", versionCode 5 and ptsdkVersion 3 yield
			// ".../a.b!x/?version=5&sdk=3".
			String url = "https://updates.example/resource/upgrade/<pkg_name>!<vary>/?version=<version_code>&sdk=<meta_version>"
					.replace("<pkg_name>", AppConfig.packageName)
					.replace("<vary>", AppConfig.packageVary)
					.replace("<version_code>",
							String.valueOf(AppConfig.versionCode))
					.replace("<meta_version>",
							String.valueOf(AppConfig.ptsdkVersion));
			// The network work runs off the UI thread; the result comes back as message 2001 on
			// the handler.
			Thread t = new UpdateCheckThread(this, handler, url);
			t.start();
		}
	}

	void removeView(View v) {
		this.rootLayout.removeView(v);
		this.currentView = null;
	}

	/**
	 * Casts without checking, so currentView must be a DownloadProgressView when this is called.
	 */
	void showUpdateFailed(String errInfo) {
		((DownloadProgressView) this.currentView)
				.setLargeText("下载更新失败! " + errInfo + "! 下次游戏启动时自动重试");
		((DownloadProgressView) this.currentView).setButtonInfo("进入游戏");
	}

	/**
	 * Progress and results of the download are reported through the same handler.
	 */
	final void startDownload() {
		downloader = new DownloadTask(this.downloadUrl, this.upgradeDir,
				apkName + "_tmp", this.sign, handler);
		downloader.start();
	}

	/**
	 * The spinner is created here but only attached to the layout by showLogo.
	 */
	private RelativeLayout createLayout() {
		Bitmap bm1 = ResourceUtils.loadBitmap(this, "o/lo1.p");
		Bitmap bm2 = ResourceUtils.loadBitmap(this, "o/lo2.p");
		loadingView = new SpinningImageView(this, bm1, bm2);

		rootLayout = new RelativeLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);

		return rootLayout;
	}

	/**
	 * Places the centered logo and a 100x100 spinner 50 px from the bottom-right; both are skipped
	 * if the logo bitmap fails to load.
	 */
	private void showLogo() {
		Bitmap bm = ResourceUtils.loadBitmap(this, "o/l.p");
		if (bm != null) {
			ImageView mImageView = new ImageView(this);
			mImageView.setImageBitmap(bm);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			rootLayout.addView(mImageView, lp);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp2.setMargins(0, 0, 50, 50);
			lp2.width = 100;
			lp2.height = 100;

			rootLayout.addView(loadingView, lp2);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, so this runs first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		RelativeLayout layout = createLayout();

		setContentView(layout);
		showLogo();

		GlobalData.updateDisplay(this);
		GlobalData.toastHandler = new ToastHandler(this);

		DebugLog.refreshDebugFlag();

		// AppConfig fields are read later by checkApkUpdate and openOriginalMain, so loading must
		// come before them.
		AppConfig.loadConfig(this, "config"); // initialize the AppConfig
		extractAssets(); // extract assets from package to /data file first

		StatisticsReporter.initAnalytics(this);
		deviceManager = InputDeviceManager.getInstance();

		Bundle ext = this.getIntent().getExtras();

		// getInt returns 0 when the extra is missing, which counts as a launcher start.
		if (ext != null && ext.getInt("ptgame") == 1) {
			StatisticsReporter.reportStart(this, "ptgame",
                    deviceManager.getDeviceCount());
		} else {
			StatisticsReporter.reportStart(this, "launcher",
                    deviceManager.getDeviceCount());
		}

		// Must exist before checkApkUpdate and the delayed post below use it.
		this.handler = new UpdateMessageHandler(this);

		// determine upgrade dir first
		long available = StorageUtils.getAvailableExternalSize();
		// remoteSize is still 0 at this point, so external storage is chosen when it has more than
		// 20,000,000 bytes free; e.g. 25,000,000 free selects "/ptgame/upgrade/" on external
		// storage.
		if (available > this.remoteSize + 20000000L) {
			this.upgradeDir = Environment.getExternalStorageDirectory()
					+ "/ptgame/upgrade/";
		} else {
			available = StorageUtils.getAvailableDataSize();
			if (available > this.remoteSize + 20000000L) {
				this.upgradeDir = this.getFilesDir().getParent() + "/";
			}
		}

		this.checkApkUpdate();

		// Posts DownloadCheckRunnable to run 15 s after creation.
		this.handler.postDelayed(new DownloadCheckRunnable(this), 15000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLog.logInfo(TAG, "onKeyDown: " + keyCode);

		// Every key is consumed by returning true, including Back.
		if (this.currentView != null) {
			this.currentView.dispatchKeyEvent(event);
		} else if (this.canExit) {
			openOriginalMain();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		deviceManager.removeListener(2990);
	}

	@Override
	public void onResume() {
		super.onResume();
		deviceManager.addListener(new GamepadConnectionNotifier());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN triggers the switch; all touches are consumed.
		if (this.canExit) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				openOriginalMain();
		}

		return true;
	}
}
