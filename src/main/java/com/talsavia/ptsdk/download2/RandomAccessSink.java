/*
 * Synchronized wrapper over a RandomAccessFile that DownloadSegment writes chunks through; a write
 * error comes back as a count of -1 instead of an exception.
 */
package com.talsavia.ptsdk.download2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class RandomAccessSink implements Serializable {
	RandomAccessFile file;
	long offset;

	public RandomAccessSink() throws IOException {
		this("", 0);
	}

	public RandomAccessSink(String fname, long offset) throws IOException {
		// Mode rw creates the file if it is absent, and the seek places the first write at offset.
		this.file = new RandomAccessFile(fname, "rw");
		this.offset = offset;
		this.file.seek(offset);
	}

	public synchronized int write(byte[] b, int off, int len) {
		int count = len;
		try {
			file.write(b, off, len);
		} catch (IOException e) {
			e.printStackTrace();
			count = -1;
		}
		return count;
	}

	public synchronized void close() {
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
