/*
 * Worker thread that fetches a byte range from the URL with an HTTP Range request and writes it
 * through RandomAccessSink at the matching file position. It reports failures to the handler
 * itself, while SegmentedDownloader polls finished, offset and progress; cancel only sets a flag
 * that the read loop checks between chunks.
 */
package com.talsavia.ptsdk.download2;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadSegment extends Thread {
	int index;
	/**
	 * Next byte to fetch, advanced as chunks are written; end is the exclusive stop.
	 */
	long offset;
	long end;
	String url;

	volatile boolean finished = false;
	volatile boolean stopped = false;
	int progress = 0;
	RandomAccessSink output = null;

	Handler handler = null;

	public DownloadSegment(String url, String fname, long offset, long end,
			int index, Handler handler) throws IOException {
		super();
		this.url = url;
		this.offset = offset;
		this.end = end;
		this.index = index;
		this.output = new RandomAccessSink(fname, this.offset);
		this.handler = handler;
	}

	public int getProgress() {
		return this.progress;
	}

	public void cancel() {
		this.stopped = true;
	}

	public long getOffset() {
		return offset;
	}

	@Override
	public void run() {
		// If the stream ends before end is reached, the loop opens a new connection from the
		// current offset.
		while (offset < end && !stopped) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(this.url);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10 * 1000);
				conn.setRequestProperty("User-Agent", "Liter");
				conn.setRequestProperty("RANGE", "bytes=" + offset + "-");// 设置获取实体数据的范围
				InputStream in = conn.getInputStream();
				if (offset > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// the server ignored the range and sends the whole file: write it from the start
					offset = 0;
					output.file.seek(0);
				}
				byte[] buf = new byte[1024];
				int len;
				int count = 0;
				while ((len = in.read(buf, 0, buf.length)) > 0 && (!stopped)
						&& offset < end) {
					count = output.write(buf, 0, len);
					if (count < 0) { // the file can't be written: report it and stop
						Message msg = Message.obtain();
						msg.what = 3001; // download error
						msg.arg1 = 3; // file write failed
						handler.sendMessage(msg);
						cancel();
						break;
					}
					offset += count;
					// Percent of end: offset 512000 of end 1024000 gives 50, and it reaches 100
					// only once offset reaches end.
					progress = (int) (offset * 100 / end);
				}
				finished = true;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = Message.obtain();
				msg.what = 3001; // download error
				msg.arg1 = 2; // transfer failed
				handler.sendMessage(msg);
				// This break also ends the outer loop, so a failed transfer is not retried.
				break;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		// Every exit from the loop comes here, so the file is always closed.
		output.close();
		finished = true;
	}

}
