/*
 * Drives one download: it works out the byte range, starts a DownloadSegment thread for it, polls
 * progress every 500 ms and finally checks the MD5, posting each outcome to the handler as a
 * Message (2002 progress, 2004 success, 3001 error). The constructor decides between a fresh
 * download and a resume from the bytes the target file already holds. pause may come from another
 * thread at any time; it and the segment start share the object lock, so segments are either
 * cancelled or never started.
 */
package com.talsavia.ptsdk.download2;

import android.os.Handler;
import android.os.Message;

import com.talsavia.ptsdk.utils.Md5Utils;
import com.talsavia.ptsdk.utils.SleepUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SegmentedDownloader extends Thread {
	DownloadSegment segments[];
	long segmentStarts[];
	long segmentEnds[];
	long fileLength;

	DownloadConfig config = null;
	DownloadParams params = null;

	boolean fresh = true;

	File file;

	volatile boolean paused = false;
	Message message;

	private Handler handler = null;

	public SegmentedDownloader(DownloadConfig config, DownloadParams params, Handler handler) {
		this.handler = handler;
		this.config = config;
		this.params = params;
		this.file = new File(config.getSaveDir() + File.separator
				+ config.getFileName());

		// One-entry arrays, so a single segment covers the whole file.
		segmentStarts = new long[1];
		segmentEnds = new long[1];

		// 存在文件
		if (file.exists()) {
			long length = getFileLength(file.getPath());
			// A non-empty file means resume: its length becomes the start, so fetched bytes are
			// written after the existing ones.
			if (length != 0) {
				fresh = false;
				for (int i =0; i < segmentStarts.length; ++i) {
					segmentStarts[i] = length;
				}
			}
		}
	}

	private long getFileLength(String name) {
		File file = new File(name);
		return file.exists() ? file.length() : 0;
	}

	private void printErrorCode(int code) {
		System.err.println("Error Code : " + code);
	}

	/** 3001 with the reason in arg1 (2 transfer, 3 file); nothing once paused, the panel is gone. */
	private void reportError(int reason) {
		if (!paused) {
			message = new Message();
			message.what = 3001; // download error
			message.arg1 = reason;
			handler.sendMessage(message);
		}
	}

	/**
	 * A file that fails the MD5 check is deleted, so a later start begins fresh instead of
	 * resuming from it.
	 */
	private void verifyFile(String md5, File file) {
		if(!Md5Utils.checkMd5(md5, file.getPath())){
			file.delete();
			message = new Message();
			message.what = 3001; // download error
			message.arg1 = 1; // verification failed
			handler.sendMessage(message);
		}else {
			message = new Message();
			message.what = 2004; // download succeeded
			message.arg1 = 100;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Returns -2 for an HTTP status of 400 or above, -1 when no Content-Length header is found or
	 * the request or parse fails, and the length otherwise.
	 */
	private long fetchContentLength() {
		URL url;
		long length = -1;
		try {
			url = new URL(config.getUrl());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Liter");
			int code = conn.getResponseCode();
			if (code >= 400) {
				printErrorCode(code);
				return -2;
			}
			// Header index 0 is the status line, whose key is null, so the scan starts at 1 and
			// stops at the first null key.
			for (int i = 1;; i++) {
				String key = conn.getHeaderFieldKey(i);
				if (key == null)
					break;
				if (key.equalsIgnoreCase("Content-Length")) {
					String val = conn.getHeaderField(key);
					length = Long.parseLong(val);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * segments is null until run has created them; run then starts none.
	 */
	public synchronized void pause() {
		paused = true;
		for (int i = 0; segments != null && i < segments.length; ++i) {
			segments[i].cancel();
		}
	}

	@Override
	public void run() {
		try {
			fileLength = fetchContentLength();
			if (fresh) {
				if (fileLength == -1) {
					System.err.println("File Length is not known!");
					reportError(2);
					return;
				} else if (fileLength == -2) {
					System.err.println("File is not access!");
					reportError(2);
					return;
				} else {
					// Set the range of each thread
					for (int i = 0; i < segmentStarts.length; ++i)
						segmentStarts[i] = i * (fileLength / segmentStarts.length);
					// Each end is the next start and the last end is the full length: with length
					// 1000 and three entries, starts 0, 333, 666 give ends 333, 666, 1000.
					for (int i = 0; i < segmentEnds.length - 1; ++i) {
						segmentEnds[i] = segmentStarts[i + 1];
					}
					segmentEnds[segmentEnds.length - 1] = fileLength;
				}
			} else {
				// On resume the end is the full remote length; -1 or -2 is reported as an error.
				segmentEnds[0] = fetchContentLength();
				if (segmentEnds[0] < 0) {
					reportError(2);
					return;
				}
			}

			// Start one download thread per segment, unless paused meanwhile
			synchronized (this) {
				// Checked under the lock that pause takes, so a pause landing now keeps any
				// segment from starting.
				if (paused) {
					return;
				}
				segments = new DownloadSegment[segmentStarts.length];
				for (int i = 0; i < segmentStarts.length; ++i) {
					segments[i] = new DownloadSegment(config.getUrl(),
							config.getSaveDir() + File.separator
									+ config.getFileName(), segmentStarts[i],
							segmentEnds[i], i, handler);
					segments[i].start();
				}
			}

			boolean notFinished = true;
			while (!paused && notFinished) {
				// Report progress every 500 ms until all segments are finished
				SleepUtils.sleep(500);
				notFinished = false;
				// A fresh Message each round, since a sent Message must not be sent again; only
				// the first unfinished segment's offset is reported.
				message = new Message();
				for (int i = 0; i < segmentStarts.length; ++i) {
					if (!segments[i].finished) {
						message.what = 2002; // progress
						message.arg1 = (int) segments[i].getOffset();
						message.arg2 = (int) fileLength;
						handler.sendMessage(message);
						notFinished = true;
						break;
					}
				}

			}
			// The integer percent reaches 100 only when the segment's offset reached its end; 999
			// of 1000 is still 99.
			if (segments[0].getProgress() == 100) { // file is complete
				message = new Message();
				message.what = 2002; // progress
				message.arg1 = (int) fileLength;
				message.arg2 = (int) fileLength;
				handler.sendMessage(message);
				verifyFile(params.getName(), new File(config.getSaveDir()
						+ "/" + config.getFileName()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reportError(3); // the file could not be opened
		}

	}
}
