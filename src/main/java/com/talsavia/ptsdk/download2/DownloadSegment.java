package com.talsavia.ptsdk.download2;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches bytes from offset up to end with a Range request and writes them through its own sink.
 */
public class DownloadSegment extends Thread {
	int index;
	long offset;
	long end;
	String url;

	boolean finished = false;
	boolean stopped = false;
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
		// The outer loop reconnects from the current offset if a stream ends before end.
		while (offset < end && !stopped) {
			try {
				URL url = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10 * 1000);
				conn.setRequestProperty("User-Agent", "Liter");
				conn.setRequestProperty("RANGE", "bytes=" + offset + "-");// 设置获取实体数据的范围
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[1024];
				int len;
				int count = 0;
				while ((len = in.read(buf, 0, buf.length)) > 0 && (!stopped)
						&& offset < end) {
					count = output.write(buf, 0, len);
					offset += count;
					// For end under 100, end/100 is 0 and this divides by zero, which lands in the
					// catch as a transfer error.
					progress = (int) (offset / (end / 100));
				}
				// Set as soon as one stream ends, even if offset has not reached end.
				finished = true;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = Message.obtain();
				msg.what = 3001; // download error
				msg.arg1 = 2; // transfer failed
				handler.sendMessage(msg);
				// Stops after the first failure; there is no retry.
				break;
			}
		}
		finished = true;
	}

}
