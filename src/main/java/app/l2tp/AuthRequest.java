/*
 * Parses and builds L2TP data messages. The byte constructor walks the header as its flag bits say
 * and wraps the rest as a PppPacket. The session constructor and toBytes produce a header with
 * only the length field. copy round-trips through toBytes, so a copy always has the sent header
 * layout.
 */
package app.l2tp;

import com.elviro.common.ByteUtils;

import ppp.message.PppPacket;

/**
 * An L2TP data message (RFC 2661) carrying one PPP frame. Received messages may hold the optional
 * length, sequence and offset fields; sent ones carry the length field only.
 */
public class AuthRequest {
	private static final int LENGTH_BIT = 0x4000;
	private static final int SEQUENCE_BIT = 0x0800;
	private static final int OFFSET_BIT = 0x0200;

	private short tunnelId;
	private short sessionId;
	private PppPacket pppPacket;

	public AuthRequest(byte[] data, int offset, int length) {
		int flags = ByteUtils.bytesToShortBEAt(data, offset);
		int end = offset + length;
		int pos = offset + 2;
		if ((flags & LENGTH_BIT) != 0) {
			// A length field smaller than the buffer cuts the message there, and a larger one is
			// capped at the buffer.
			end = offset + Math.min(length, ByteUtils.bytesToShortBEAt(data, pos) & 0xffff);
			pos += 2;
		}
		tunnelId = ByteUtils.bytesToShortBEAt(data, pos);
		sessionId = ByteUtils.bytesToShortBEAt(data, pos + 2);
		pos += 4;
		if ((flags & SEQUENCE_BIT) != 0) {
			// Skips Ns and Nr, 2 bytes each.
			pos += 4;
		}
		if ((flags & OFFSET_BIT) != 0) {
			// Skips the offset size field plus that many pad bytes, e.g. an offset size of 4 moves
			// pos by 6.
			pos += 2 + (ByteUtils.bytesToShortBEAt(data, pos) & 0xffff);
		}
		pppPacket = new PppPacket(data, pos, end - pos);
	}

	/**
	 * A frame for the peer of the session: its tunnel and session ids address it.
	 */
	public AuthRequest(L2tpClientSession session, PppPacket pppPacket) {
		this.tunnelId = (short) session.getRemoteTunnelId();
		this.sessionId = session.getRemoteSessionId();
		this.pppPacket = pppPacket;
	}

	public byte[] toBytes() {
		byte[] ppp = pppPacket.toBytes();
		// The flags say L is set and the version is 2. The length counts the 8-byte header, so a
		// 10-byte PPP frame gives 18.
		byte[] header = ByteUtils.concat(new byte[][] { ByteUtils.shortToBytesBE((short) (LENGTH_BIT | 2)),
				ByteUtils.shortToBytesBE((short) (ppp.length + 8)), ByteUtils.shortToBytesBE(tunnelId),
				ByteUtils.shortToBytesBE(sessionId) });
		return ByteUtils.concat(header, ppp);
	}

	public AuthRequest copy() {
		byte[] data = toBytes();
		return new AuthRequest(data, 0, data.length);
	}

	public PppPacket getPppPacket() {
		return pppPacket;
	}

	/**
	 * In a received message this is the local tunnel id of the session.
	 */
	public short getTunnelId() {
		return tunnelId;
	}

	public void setTunnelId(short tunnelId) {
		this.tunnelId = tunnelId;
	}

	public void setSessionId(short sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		return "tunnel id:" + tunnelId + " session id:" + sessionId + pppPacket;
	}
}
