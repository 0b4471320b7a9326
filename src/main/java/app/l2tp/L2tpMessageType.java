/*
 * Maps the values of the Message Type AVP to constants and back; the values 5 and 13 have no
 * constant.
 */
package app.l2tp;

/**
 * L2TP control message types (RFC 2661, the Message Type AVP). ZLB is the acknowledgement that
 * carries no AVP at all.
 */
public enum L2tpMessageType {
	ZLB(0),
	START_CONTROL_CONNECTION_REQUEST(1),
	START_CONTROL_CONNECTION_REPLY(2),
	START_CONTROL_CONNECTION_CONNECTED(3),
	STOP_CONTROL_CONNECTION_NOTIFICATION(4),
	HELLO(6),
	OUTGOING_CALL_REQUEST(7),
	OUTGOING_CALL_REPLY(8),
	OUTGOING_CALL_CONNECTED(9),
	INCOMING_CALL_REQUEST(10),
	INCOMING_CALL_REPLY(11),
	INCOMING_CALL_CONNECTED(12),
	CALL_DISCONNECT_NOTIFY(14),
	WAN_ERROR_NOTIFY(15),
	SET_LINK_INFO(16);

	private final short value;

	private L2tpMessageType(int value) {
		this.value = (short) value;
	}

	public short getValue() {
		return value;
	}

	/**
	 * Returns null for a value that RFC 2661 does not define.
	 */
	public static L2tpMessageType fromValue(short value) {
		for (L2tpMessageType type : values()) {
			// ZLB is skipped, so the value 0 gives null like any undefined value; ZLB only comes
			// from a message without AVPs.
			if (type.value == value && type != ZLB) {
				return type;
			}
		}
		return null;
	}
}
