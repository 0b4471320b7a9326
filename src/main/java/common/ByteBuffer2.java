/*
 * Extends ByteArrayOutputStream with direct access to its internal array and count.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A growing byte buffer for HTTP message text and bodies.
 */
public class ByteBuffer2 extends ByteArrayOutputStream {

	/** The buffered bytes; the array is exactly length() long. */
	public byte[] getArray() {
		if (buf.length != count) {
			// Trims the internal array to the data, so the array returned is the buffer's own:
			// changes to it show in the buffer, and the next write has to grow a new array.
			buf = Arrays.copyOf(buf, count);
		}
		return buf;
	}

	/** A copy of the buffered bytes. */
	public byte[] getBytes() {
		return toByteArray();
	}

	public int length() {
		return count;
	}

	public String readString(int offset, int length) {
		// Reads straight from the internal array, using the platform's default charset.
		return new String(buf, offset, length);
	}

	@Override
	public void write(byte[] data) {
		write(data, 0, data.length);
	}

	public void append(String text) {
		write(text.getBytes());
	}

	public void clear() {
		reset();
	}

	public void set(byte[] data, int offset, int length) {
		reset();
		write(data, offset, length);
	}
}
