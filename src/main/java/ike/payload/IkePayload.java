/*
 * Base for all payloads: holds the four-byte generic header and serialises it, leaving the body to
 * subclasses. Subclasses call the parsing constructor so the header is read before their own
 * fields. Their toBytes appends the body to super.toBytes(). payloadType is not read from the
 * wire; each subclass sets it.
 */
package ike.payload;

import app.esp.IkeNames;
import app.logging.LogConfig;
import com.elviro.common.ByteUtils;

import org.apache.log4j.Logger;

/*
 * Generic ISAKMP payload header: next payload (1 byte), reserved (1 byte),
 * payload length (2 bytes). The payload length covers the header and data.
 */
public abstract class IkePayload {
	protected static Logger logger = LogConfig.getLogger(IkePayload.class);

	protected byte nextPayload = 0;
	protected byte reserved = 0;
	protected short payloadLength;
	protected byte payloadType = 0;

	public IkePayload(byte[] pdu, int offset, int length) {
		parse(pdu, offset, length);
	}

	/**
	 * The length argument is not used here; payloadLength comes from the big-endian field at
	 * offset + 2.
	 */
	protected void parse(byte[] pdu, int offset, int length) {
		nextPayload = ByteUtils.byteAt(pdu, offset);
		reserved = ByteUtils.byteAt(pdu, offset + 1);
		payloadLength = ByteUtils.bytesToShortBEAt(pdu, offset + 2);
	}

	/**
	 * Leaves every header field at its default for payloads built in code, so payloadLength is 0
	 * until the subclass sets it.
	 */
	public IkePayload() {

	}

	public byte[] toBytes() {
		byte[] result = new byte[4];
		result[0] = nextPayload;
		result[1] = reserved;
		// The length is written from the field as it stands, so it is only right if updateLength
		// or the subclass has kept it current.
		System.arraycopy(ByteUtils.shortToBytesBE(payloadLength), 0, result, 2, 2);
		return result;
	}

	public abstract void updateLength();

	@Override
	public String toString() {
		StringBuffer r = new StringBuffer();
		r.append("nextPayload: " + IkeNames.getPayloadName(nextPayload));
		r.append("\n");
		r.append("payloadLength: " + payloadLength);
		r.append("\n");

		return r.toString();
	}

	public byte getNextPayload() {
		return nextPayload;
	}

	public void setNextPayload(byte nextPayload) {
		this.nextPayload = nextPayload;
	}

	public short getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(short payloadLength) {
		this.payloadLength = payloadLength;
	}

	public byte getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(byte payloadType) {
		this.payloadType = payloadType;
	}
}
