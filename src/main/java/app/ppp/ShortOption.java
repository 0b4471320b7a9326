/*
 * Four-byte PPP option holding a 2-byte value, kept both as raw bytes and as a short; the setters
 * update both fields together.
 */
package app.ppp;

import com.elviro.common.ByteUtils;

public class ShortOption extends PppOption {

	private short shortValue;

	public ShortOption(byte[] bytes, int offset, int length) {
		super(bytes, offset, length);
		// Reads the 2 value bytes right after the header, whatever the declared length.
		this.value = ByteUtils.copyRange(bytes, offset + 2, 2);
		this.shortValue = ByteUtils.bytesToShortBEAt(this.value, 0);
	}

	public ShortOption(byte type, short value) {
		this.type = type;
		this.length = 4;
		this.setShortValue(value);
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = new byte[4];
		// The header takes bytes 0 and 1, so the value goes into bytes 2 and 3.
		int offset = super.writeTo(bytes, 0, 4);

		System.arraycopy(this.value, 0, bytes, offset, 2);
		return bytes;
	}

	public short getShortValue() {
		return this.shortValue;
	}

	public void setShortValue(short value) {
		this.shortValue = value;
		this.value = ByteUtils.shortToBytesBE(value);
	}

	@Override
	public byte[] getValue() {
		return this.value;
	}

	public void setBytes(byte[] value) {
		// The given array is stored as is rather than copied, so the caller's later changes reach
		// the serialized bytes but not shortValue.
		this.value = value;
		this.shortValue = ByteUtils.bytesToShortBEAt(value, 0);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("  short value:" + this.shortValue + "   bytes:" + ByteUtils.toHex(this.value));
		return sb.toString();
	}

}
