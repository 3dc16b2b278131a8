/*
 * Thread wrapper that builds a one-thread SegmentedDownloader from its arguments and starts it
 * when run; pause is forwarded to the downloader.
 */
package com.talsavia.ptsdk.download2;

import android.os.Handler;

public class DownloadTask extends Thread {
	private String url;
	private String saveDir;
	private String fileName;
	private String label;

	private SegmentedDownloader downloader;

	private Handler handler;

	public DownloadTask(String url, String saveDir, String fileName,
			String label, Handler handler) {
		this.url = url;
		this.saveDir = saveDir;
		this.fileName = fileName;
		this.label = label;

		this.handler = handler;

		DownloadParams params = new DownloadParams();
		params.setUrl(url);
		// The label becomes the params name, which SegmentedDownloader later checks as the file's
		// MD5.
		params.setName(label);

		DownloadConfig config = new DownloadConfig(url, saveDir, fileName, 1);
		downloader = new SegmentedDownloader(config, params, handler);
	}

	public void pause() {
		downloader.pause();
	}

	@Override
	public void run() {
		// A null url leaves the downloader unstarted; pause then has no segments to cancel.
		if (url != null) {
			// start runs the downloader on its own thread, so this run returns at once.
			downloader.start();
		}
	}
}
