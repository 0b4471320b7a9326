/*
 * Builds the server's L2TP control messages from the session's state. encode lists the AVPs for
 * the message type, picks Ns, and serializes an L2tpControlMessage. Every type but ZLB gets the
 * Message Type AVP first, and L2tpControlMessage.getType relies on that order.
 */
package app.l2tp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import pptp.avp.Avp;
import pptp.avp.AvpType;

/**
 * Builds the control messages that the L2TP server sends, addressed with the session's remote
 * tunnel id, its Ns and Nr. A ZLB carries the next Ns without using it up.
 */
public class ChatMessage {
	private static final String HOST_NAME = "l2tp-server";

	private static ChatMessage instance = new ChatMessage();

	public static ChatMessage getInstance() {
		return instance;
	}

	private ChatMessage() {
	}

	/**
	 * The returned buffer is positioned at the first byte of the message.
	 */
	public ByteBuffer encode(L2tpMessageType type, L2tpClientSession session) {
		List<Avp> avps = new ArrayList<Avp>();
		// Stays 0 for every type but INCOMING_CALL_REPLY, which is addressed to the peer's
		// session.
		short sessionId = 0;
		if (type != L2tpMessageType.ZLB) {
			avps.add(Avp.createShort(AvpType.MESSAGE_TYPE, type.getValue(), true));
		}
		switch (type) {
		case START_CONTROL_CONNECTION_REPLY:
			avps.add(Avp.createShort(AvpType.PROTOCOL_VERSION, (short) 0x0100, true));
			avps.add(Avp.createInt(AvpType.FRAMING_CAPABILITIES, 3, true));
			avps.add(Avp.createString(AvpType.HOST_NAME, HOST_NAME, true));
			avps.add(Avp.createShort(AvpType.ASSIGNED_ID, session.getLocalTunnelId(), true));
			avps.add(Avp.createShort(AvpType.RECEIVE_WINDOW_SIZE, (short) 4, true));
			break;
		case INCOMING_CALL_REPLY:
			sessionId = session.getRemoteSessionId();
			avps.add(Avp.createShort(AvpType.ASSIGNED_SESSION_ID, session.getLocalSessionId(), true));
			break;
		default:
			break;
		}
		// Only non-ZLB messages advance the session's control Ns through nextNsControl; a ZLB
		// repeats the current value.
		int ns = type == L2tpMessageType.ZLB ? session.getNsControl() : session.nextNsControl();
		L2tpControlMessage message = new L2tpControlMessage((short) session.getRemoteTunnelId(), sessionId,
				(short) ns, (short) session.getNr(), avps);
		return ByteBuffer.wrap(message.toBytes());
	}
}
