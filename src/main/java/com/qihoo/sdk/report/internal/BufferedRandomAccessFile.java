/*
 * filePosition mirrors the underlying pointer after each buffer refill, and getFilePointer reports
 * the logical position by subtracting the bytes not yet consumed.
 */
package com.qihoo.sdk.report.internal;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile that serves single-byte reads from a 512-byte buffer.
 */
public final class BufferedRandomAccessFile extends RandomAccessFile {

	private long filePosition = 0;

	private byte[] buffer;

	private final int bufferSize;

	private int bufferLength = 0;

	private int bufferOffset = 0;

	public BufferedRandomAccessFile(String filename, String mode)
			throws IOException {
		this(filename, mode, (byte) 0);
	}

	/**
	 * The bufferSize argument is ignored; the buffer is always 512 bytes.
	 */
	@SuppressWarnings("unused")
	private BufferedRandomAccessFile(String filename, String mode,
			byte bufferSize) throws IOException {
		super(filename, mode);
		filePosition = super.getFilePointer();
		this.bufferSize = 512;
		this.buffer = new byte[512];
	}

	@Override
	public final long getFilePointer
	() throws IOException {
		long l = filePosition;
		// E.g. after one full refill from offset 0 and 10 bytes read: 512 - 512 + 10 = 10.
		return l - bufferLength + bufferOffset;
	}

	@Override
	public final int read
	() throws IOException {
		if (bufferOffset >= bufferLength) {
			int read = super.read(buffer, 0, bufferSize);

			if (read >= 0) {
				filePosition += read;
				bufferLength = read;
				bufferOffset = 0;
			}
			if (read < 0) {
				return -1;
			}
		}
		// A refill that returned zero bytes also reports end of data.
		if (bufferLength == 0) {
			return -1;
		}
		return (buffer[bufferOffset++] & 0xFF);
	}
}
