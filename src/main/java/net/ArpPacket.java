/*
 * Shares one instance whose removeReceiver closes the given session transport.
 */
package net;

import app.net3.DatagramTransport;

/**
 * Delivers packets to the session transports of client peers. A released peer's session is
 * removed by closing it, so nothing reaches it any more.
 */
public class ArpPacket {
	private static ArpPacket instance = new ArpPacket();

	public static ArpPacket getInstance() {
		return instance;
	}

	public void removeReceiver(DatagramTransport receiver) {
		// A null receiver throws NullPointerException; nothing else is tracked here.
		receiver.close();
	}
}
