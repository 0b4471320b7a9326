/*
 * PPP option whose payload is an arbitrary byte run, used by the parser for every length other
 * than 2, 4 or 6.
 */
package app.ppp;

import com.elviro.common.ByteUtils;

public class ByteArrayOption extends PppOption {

	public ByteArrayOption(byte type) {
		super(type);
	}

	public ByteArrayOption(byte[] bytes, int offset, int length) {
		super(bytes, offset, length);
		// The payload is all bytes after the two-byte header, length minus 2.
		this.value = ByteUtils.copyRange(bytes, offset + 2, this.length - 2);
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = new byte[this.length];
		int offset = super.writeTo(bytes, 0, this.length);

		System.arraycopy(this.value, 0, bytes, offset, this.length - offset);
		return bytes;
	}

	/**
	 * Concatenates the non-null parts in order and sets length to 2 plus their total; parts of 4
	 * and 2 bytes give length 8.
	 */
	public void setValueParts(byte[] ... parts) {
		int realLength = 0;
		for (byte[] e : parts) {
			if (e != null) {
				realLength += e.length;
			}
		}
		this.length = (byte) (2 + realLength);
		this.value = new byte[realLength];
		int pos = 0;
		for (byte[] e : parts) {
			if (e != null) {
				System.arraycopy(e, 0, value, pos, e.length);
				pos += e.length;
			}
		}
	}
}
