package com.elviro.vpn.common;

import java.net.DatagramPacket;

/**
 * Receives the control messages that MessageSender does not handle itself (chat, user details,
 * ...). Registered with MessageSender.register or addListener.
 */
public interface MessageListener {

	/**
	 * @param type           the message type
	 * @param mac            the MAC address of the peer the message comes from
	 * @param controlInfo    the message's "key=value" pairs
	 * @param controlMessage the whole message as received, for passing it on unchanged
	 * @param packet         the datagram it came in
	 */
	void onMessage(int type, byte[] mac, String controlInfo, byte[] controlMessage, DatagramPacket packet);
}
