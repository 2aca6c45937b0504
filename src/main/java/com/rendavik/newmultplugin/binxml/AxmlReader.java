/*
 * Reads little- or big-endian integers and raw bytes from a buffered stream, counting every byte
 * consumed. Integer reads pass any failure, including EOFException at end of stream, through
 * sneakyThrow, so they declare no checked exception, while readBytes declares IOException.
 */
package com.rendavik.newmultplugin.binxml;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class AxmlReader {
	private InputStream input;

	private boolean bigEndian;

	private int bytesRead;

	public AxmlReader(InputStream input, boolean bigEndian) {
		open(input, bigEndian);
	}

	public final void open(InputStream input, boolean bigEndian) {
		// Each open wraps the given stream anew and restarts the byte count.
		this.input = new BufferedInputStream(input);
		this.bigEndian = bigEndian;
		this.bytesRead = 0;
	}

	public final int readShort() {
		return readIntOfBytes(2);
	}

	/**
	 * Reads size four-byte ints in order; size zero gives an empty array.
	 */
	public final int[] readIntArray(int size) {
		int[] array = new int[size];
		readIntsInto(array, 0, size);
		return array;
	}

	/**
	 * Assembles 0 to 4 unsigned bytes into an int; little-endian example: bytes 03 00 08 00 give
	 * 0x00080003 = 524291. A fourth byte of 0x80 or above makes the result negative.
	 */
	public final int readIntOfBytes(int numBytes) {
		try {
			int result = 0;
			int b;
			if ((numBytes < 0) || (numBytes > 4))
				throw new IllegalArgumentException();
			if (this.bigEndian) {
				// Big-endian starts with the top byte: for numBytes 2 the shifts are 8 then 0.
				int shift = (numBytes - 1) * 8;
				while (shift >= 0) {
					b = this.input.read();
					if (b == -1)
						throw new EOFException();
					this.bytesRead += 1;
					result |= b << shift;
					shift -= 8;
				}
			} else {
				int shifter = 0;
				int shift = numBytes * 8;
				while (shifter != shift) {
					b = this.input.read();
					if (b == -1)
						throw new EOFException();
					this.bytesRead += 1;
					result |= b << shifter;
					shifter += 8;
				}
			}
			return result;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final int readInt() {
		return readIntOfBytes(4);
	}

	public final void readIntsInto(int[] array, int offset, int size) {
		while (size > 0) {
			array[offset] = readInt();
			size--;
			offset++;
		}
	}

	/**
	 * Reads until size bytes arrive. Reaching the end of the stream first throws EOFException.
	 */
	public final byte[] readBytes(int size) throws IOException {
		byte[] array = new byte[size];

		int bytes = 0;
		// A read may return fewer bytes than asked, so the loop resumes at the count so far until
		// the array is full or -1 signals end of stream.
		for (int n; bytes < size && (n = this.input.read(array, bytes, size - bytes)) != -1; )
			bytes += n;

		this.bytesRead += bytes;
		if (bytes != size)
			throw new EOFException();
		return array;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable throwable) throws T{
		throw (T) throwable;
	}
}
