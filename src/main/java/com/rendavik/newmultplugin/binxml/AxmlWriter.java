/*
 * Writes 16- and 32-bit integers and raw byte arrays to the stream in the byte order chosen at
 * open, reusing one ByteBuffer per width and counting bytes written. Each write returns the number
 * of bytes it emitted.
 */
package com.rendavik.newmultplugin.binxml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AxmlWriter {
	private OutputStream output;
	private boolean bigEndian;
	private int bytesWritten;
	private ByteBuffer shortBuffer = ByteBuffer.allocate(2);

	private ByteBuffer intBuffer = ByteBuffer.allocate(4);

	public AxmlWriter(OutputStream output, boolean bigEndian) {
		open(output, bigEndian);
	}

	public final void open(OutputStream output, boolean bigEndian) {
		this.output = output;
		this.bigEndian = bigEndian;
		this.bytesWritten = 0;

		// Order is set once here and used by every later put; little-endian writeInt(524291) emits
		// 03 00 08 00.
		if (this.bigEndian) {
			this.shortBuffer.order(ByteOrder.BIG_ENDIAN);
			this.intBuffer.order(ByteOrder.BIG_ENDIAN);
		} else {
			this.shortBuffer.order(ByteOrder.LITTLE_ENDIAN);
			this.intBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	public final int writeShort(short shortValue) throws IOException {
		// clear resets the position so putShort refills the same two bytes, and array() then holds
		// exactly the encoded value.
		this.shortBuffer.clear();
		this.shortBuffer.putShort(shortValue);
		this.output.write(this.shortBuffer.array());

		this.bytesWritten += 2;

		return 2;
	}

	public final int writeInt(int intValue) throws IOException {
		this.intBuffer.clear();
		this.intBuffer.putInt(intValue);
		this.output.write(this.intBuffer.array());

		this.bytesWritten += 4;

		return 4;
	}

	public final int writeBytes(byte[] bytes) throws IOException {
		this.output.write(bytes);

		this.bytesWritten += bytes.length;

		return bytes.length;
	}
}
