/*
 * Reads and writes L2TP control messages. The byte constructor takes the header fields at fixed
 * offsets and splits the body into AVPs. toBytes rebuilds the header with the length recomputed
 * from the AVPs, and copy parses that output again. getType and findAvp answer from the parsed AVP
 * list.
 */
package app.l2tp;

import com.elviro.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import pptp.avp.Avp;
import pptp.avp.AvpType;

/**
 * An L2TP control message (RFC 2661): the 12-byte header with the T, L and S bits set (flags,
 * length, tunnel id, session id, Ns, Nr), then the AVPs. A message without AVPs is a ZLB.
 */
public class L2tpControlMessage {
	private static final short CONTROL_FLAGS = (short) 0xC802;
	private static final int HEADER_LENGTH = 12;

	private short tunnelId;
	private short sessionId;
	private short ns;
	private short nr;
	private List<Avp> avps = new ArrayList<Avp>();

	/**
	 * The T bit marks a control message; data messages carry PPP frames.
	 */
	public static boolean isControlMessage(byte[] data, int offset) {
		// Only the top bit of the first byte is tested, so the caller must pass at least one byte.
		return (data[offset] & 0x80) != 0;
	}

	public L2tpControlMessage(byte[] data, int offset, int length) {
		// The header length field caps the message; buffer bytes after it are ignored.
		int end = offset + Math.min(length, ByteUtils.bytesToShortBEAt(data, offset + 2) & 0xffff);
		tunnelId = ByteUtils.bytesToShortBEAt(data, offset + 4);
		sessionId = ByteUtils.bytesToShortBEAt(data, offset + 6);
		ns = ByteUtils.bytesToShortBEAt(data, offset + 8);
		nr = ByteUtils.bytesToShortBEAt(data, offset + 10);
		int pos = offset + HEADER_LENGTH;
		// An AVP needs at least its 6-byte header, and fewer trailing bytes are ignored. An AVP
		// claiming under 6 bytes, or running past the end, fails the whole message.
		while (pos + 6 <= end) {
			Avp avp = new Avp(data, pos, end - pos);
			if (avp.getLength() < 6 || pos + avp.getLength() > end) {
				throw new IllegalArgumentException("invalid L2TP AVP length:" + avp.getLength());
			}
			avps.add(avp);
			pos += avp.getLength();
		}
	}

	/**
	 * Keeps the given list itself; ChatMessage passes a fresh one for each message.
	 */
	L2tpControlMessage(short tunnelId, short sessionId, short ns, short nr, List<Avp> avps) {
		this.tunnelId = tunnelId;
		this.sessionId = sessionId;
		this.ns = ns;
		this.nr = nr;
		this.avps = avps;
	}

	/**
	 * The type is the value of the first AVP, which must be the Message Type AVP.
	 */
	public L2tpMessageType getType() {
		if (avps.isEmpty()) {
			return L2tpMessageType.ZLB;
		}
		// Null when the first AVP's value is undefined or 0, since fromValue never returns ZLB.
		return L2tpMessageType.fromValue(avps.get(0).getShortValue());
	}

	public Avp findAvp(short type) {
		for (Avp avp : avps) {
			// Vendor-specific AVPs with the same type number are skipped, and the first match
			// wins.
			if (avp.getType() == type && avp.getVendorId() == 0) {
				return avp;
			}
		}
		return null;
	}

	/**
	 * The tunnel id that the peer assigned for itself (AVP 9).
	 */
	public short getAssignedTunnelId() {
		// The message must carry the Assigned Tunnel ID AVP, as findAvp gives null without it.
		return findAvp(AvpType.ASSIGNED_ID).getShortValue();
	}

	public byte[] toBytes() {
		byte[] body = new byte[0];
		for (Avp avp : avps) {
			body = ByteUtils.concat(body, avp.toBytes());
		}
		// The length is the header plus the AVPs: with one 8-byte AVP it is 20.
		byte[] header = ByteUtils.concat(new byte[][] { ByteUtils.shortToBytesBE(CONTROL_FLAGS),
				ByteUtils.shortToBytesBE((short) (HEADER_LENGTH + body.length)), ByteUtils.shortToBytesBE(tunnelId),
				ByteUtils.shortToBytesBE(sessionId), ByteUtils.shortToBytesBE(ns), ByteUtils.shortToBytesBE(nr) });
		return ByteUtils.concat(header, body);
	}

	public L2tpControlMessage copy() {
		byte[] data = toBytes();
		return new L2tpControlMessage(data, 0, data.length);
	}

	public short getTunnelId() {
		return tunnelId;
	}

	public void setTunnelId(short tunnelId) {
		this.tunnelId = tunnelId;
	}

	public short getSessionId() {
		return sessionId;
	}

	public void setSessionId(short sessionId) {
		this.sessionId = sessionId;
	}

	public int getNs() {
		// Ns and Nr are kept as shorts and returned unsigned, so a stored -1 reads as 65535.
		return ns & 0xffff;
	}

	public void setNs(short ns) {
		this.ns = ns;
	}

	public int getNr() {
		return nr & 0xffff;
	}

	public void setNr(short nr) {
		this.nr = nr;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("type:").append(getType()).append(" tunnel id:").append(tunnelId).append(" session id:")
				.append(sessionId).append(" Ns:").append(getNs()).append(" Nr:").append(getNr());
		for (Avp avp : avps) {
			sb.append(avp);
		}
		return sb.toString();
	}
}
