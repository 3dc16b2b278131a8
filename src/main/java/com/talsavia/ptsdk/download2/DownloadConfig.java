/*
 * Holds the URL, save directory and file name for one download, and creates the save directory
 * when it is built and the directory is missing.
 */
package com.talsavia.ptsdk.download2;

import java.io.File;

public class DownloadConfig {
	private String url;
	private String saveDir;
	private String fileName;
	private int threadCount;

	public DownloadConfig() {
		this("", "", "", 1);
	}

	public DownloadConfig(String url, String saveDir, String fileName,
			int threadCount) {
		this.url = url;
		this.saveDir = saveDir;
		this.fileName = fileName;
		this.threadCount = threadCount;

		// A new directory is made readable and traversable by everyone but writable only by its
		// owner.
		File f = new File(saveDir);
		if (!f.exists()) {
			f.mkdirs();
			f.setReadable(true, false);
			f.setWritable(true, true);
			f.setExecutable(true, false);
		}
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSaveDir() {
		return saveDir;
	}
}
