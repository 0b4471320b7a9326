/*
 * Six-byte PPP option holding a 4-byte value, kept both as raw bytes and as an int; every setter
 * updates both fields together.
 */
package app.ppp;

import com.elviro.common.ByteUtils;

public class IntOption extends PppOption {

	private int intValue;

	public IntOption(byte[] bytes, int offset, int length) {
		super(bytes, offset, length);
		// Reads the 4 value bytes right after the type and length header, whatever the declared
		// length.
		this.value = ByteUtils.copyRange(bytes, offset + 2, 4);
		this.intValue = ByteUtils.bytesToIntBEAt(this.value, 0);
	}

	public IntOption(byte type, int value) {
		this.type = type;
		this.length = 6;
		this.setIntValue(value);
	}

	public IntOption(byte type, byte[] value) {
		this.type = type;
		this.length = 6;
		// The given array is stored as is, so later changes to it change the serialized value but
		// not intValue.
		this.setBytes(value);
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = new byte[6];
		// writeTo fills the two header bytes and returns 2, so the value lands at bytes 2 to 5.
		int offset = super.writeTo(bytes, 0, 6);
		System.arraycopy(this.value, 0, bytes, offset, 4);
		return bytes;
	}

	public int getIntValue() {
		return this.intValue;
	}

	public void setIntValue(int value) {
		this.intValue = value;
		this.value = ByteUtils.intToBytesBE(value);
	}

	@Override
	public byte[] getValue() {
		return this.value;
	}

	public void setBytes(byte[] value) {
		this.value = value;
		this.intValue = ByteUtils.bytesToIntBEAt(value, 0);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("  int value:" + this.intValue + "   bytes:" + ByteUtils.toHex(this.value));
		return sb.toString();
	}
}
