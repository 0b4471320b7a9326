/*
 * Represents one PPP frame: a 2-byte flag (0xff03 unless parsed), a 2-byte protocol, and a Packet
 * body. The parsing constructor picks the body class from the protocol, and toBytes writes flag,
 * protocol and body in that order. copy round-trips through bytes, so the result is a freshly
 * parsed instance.
 */
package ppp.message;

import app.logging.LogConfig;

import com.elviro.common.ByteUtils;

import app.ppp.PppConstants;

import org.apache.log4j.Logger;

public class PppPacket {
	private static Logger log = LogConfig.getLogger(PppPacket.class);

	private short state = 0; // 消息处理过程中PppPacket的状态

	private short flag = (short) 0xff03;
	private short protocol;
	private Packet payload;

	public PppPacket(byte[] packet, int offset, int length) {
		flag = ByteUtils.bytesToShortBEAt(packet, offset);
		protocol = ByteUtils.bytesToShortBEAt(packet, offset + 2);

		// Each branch passes the bytes after the 4-byte frame header. For 0x80fd and unsupported
		// protocols, payload stays null, while toBytes and copy need a non-null payload.
		if (protocol == (short) 0x0021)
			payload = new ChapResponsePacket(packet, offset + 4, length - 4);
		else if (protocol == (short) 0xc021) {
			payload = new OptionsPacket(packet, offset + 4, length - 4);
		} else if (protocol == (short) 0xc023) {
			payload = new PapRequestPacket(packet, offset + 4, length - 4);
		} else if (protocol == (short) 0xc223) {
			payload = new ChapChallengePacket(packet, offset + 4, length - 4);
		} else if (protocol == (short) 0x8021) {
			payload = new IpcpPacket(packet, offset + 4, length - 4);
		} else if (protocol == (short) 0x8057) {
			payload = new UnknownPacket(packet, offset + 4, length - 4);
		} else if (protocol == (short) 0x80fd) {
			// accepted without a payload
		} else {
			log.warn("Can't support PPP message type: " + ByteUtils.toHex(ByteUtils.shortToBytesBE(protocol), ""));
		}

	}

	public PppPacket(short protocol, Packet payload) {
		this.protocol = protocol;
		this.payload = payload;
	}

	public byte[] toBytes() {
		byte[] payloadBytes = payload.toBytes();
		byte[] rtn = new byte[payloadBytes.length + 4];

		byte[] flagBytes = ByteUtils.shortToBytesBE(flag);
		System.arraycopy(flagBytes, 0, rtn, 0, 2);

		byte[] protocolBytes = ByteUtils.shortToBytesBE(protocol);
		System.arraycopy(protocolBytes, 0, rtn, 2, 2);

		System.arraycopy(payloadBytes, 0, rtn, 4, payloadBytes.length);
		return rtn;
	}
	
	/**
	 * Because the copy is reparsed, its body is the subclass chosen by the protocol, with fields
	 * read from bytes. For example, a built challenge comes back with challenge and name parsed.
	 */
	public PppPacket copy(){
		byte[] data = this.toBytes();
		return new PppPacket(data,0,data.length);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n");
		buf.append("flag:" + ByteUtils.toHex(ByteUtils.shortToBytesBE(flag)));
		buf.append("    ");
		buf.append("protocol:" + PppConstants.protocolName(protocol));
		buf.append("\n");
		buf.append("Message:\n" + payload);
		buf.append("\n");
		return buf.toString();
	}

	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	public short getState() {
		return state;
	}

	public void setState(short state) {
		this.state = state;
	}

	public short getFlag() {
		return flag;
	}

	public void setFlag(short flag) {
		this.flag = flag;
	}

	public short getProtocol() {
		return protocol;
	}

	public void setProtocol(short protocol) {
		this.protocol = protocol;
	}

	public Packet getPayload() {
		return payload;
	}

	public void setPayload(Packet payload) {
		this.payload = payload;
	}

}
