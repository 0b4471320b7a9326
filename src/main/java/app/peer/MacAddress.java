/*
 * Six-byte MAC address used as a map key: equality and hash depend only on the bytes, while label,
 * timestamp and cached text are extra data. Instances come from byte buffers, arrays, hex text or
 * an IPv4 multicast address.
 */
package app.peer;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.net3.NetUtils;

import com.elviro.common.ByteUtils;

public class MacAddress {
	// 广播MAC地址
	public static final MacAddress BROADCAST = new MacAddress((byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
	// 空MAC地址
	public static final MacAddress ZERO = new MacAddress((byte) 0, (byte) 0,
			(byte) 0, (byte) 0, (byte) 0, (byte) 0);

	private byte[] bytes = new byte[6];
	/**
	 * Hex form built on first toAddressString call or given by setText; setBytes does not reset
	 * it.
	 */
	private String text = null;
	private transient String label = null;
	private transient long timestamp = 0;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public MacAddress(ByteBuffer bb) {
		// Reads exactly six bytes and advances the buffer; fewer remaining throws
		// BufferUnderflowException, and the timestamp stays 0.
		bb.get(bytes);
	}

	public MacAddress(ByteBuffer bb, long ts) {
		bb.get(bytes);
		timestamp = ts;
	}

	public MacAddress(byte[] bytes) {
		// Copies the first six bytes, so a longer array is accepted but a shorter one throws
		// IndexOutOfBoundsException; the timestamp is the creation time.
		System.arraycopy(bytes, 0, this.bytes, 0, 6);
		this.timestamp = System.currentTimeMillis();

	}

	public MacAddress(byte[] bytes, long ts) {
		System.arraycopy(bytes, 0, this.bytes, 0, 6);
		this.timestamp = ts;
	}

	public MacAddress(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
		bytes[0] = b0;
		bytes[1] = b1;
		bytes[2] = b2;
		bytes[3] = b3;
		bytes[4] = b4;
		bytes[5] = b5;
	}

	public boolean isBroadcast() {
		return this.equals(BROADCAST);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		MacAddress other = (MacAddress) obj;

		if (Arrays.equals(this.bytes, other.bytes))
			return true;
		return false;
	}

	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	public MacAddress(byte[] bytes, String label) {
		// Unlike the other array constructors, this keeps the caller's array itself, so later
		// changes to that array change this address and its hash.
		this.bytes = bytes;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String toAddressString() {
		if (this.text == null) {

			this.text = NetUtils.toHexString(bytes);

		}

		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		return toAddressString();
	}

	/**
	 * Reads six bytes written in hex, with ':' or '-' between them or with no separator.
	 */
	public static MacAddress parse(String text) {
		return new MacAddress(ByteUtils.hexToBytes(text));
	}

	public static MacAddress parse(byte[] bytes) {
		return new MacAddress(bytes);
	}

	public static MacAddress fromInetAddress(InetAddress addr) {
		byte[] b = addr.getAddress();

		return new MacAddress((byte) 0x01, (byte) 0, (byte) 0x5E,
				(byte) (0x7F & b[1]), (byte) b[2], (byte) b[3]);
	}
}
