/*
 * Builds a 42-byte broadcast ARP request that announces the local MAC and VPN address: a 14-byte
 * Ethernet header followed by a 28-byte ARP body.
 */
package com.elviro.vpn.gui;

import com.elviro.vpn.common.type.PeerInfo;

import java.nio.ByteBuffer;

/**
 * The gratuitous ARP frame of the local device (its MAC and VPN address), from which the VPN's
 * switch and the other peers learn where the local address is.
 */
class ArpPacket {

	static byte[] create() {
		PeerInfo local = PeerInfo.getLocalInfo();
		byte[] mac = local.getMacAddress();
		// Without a bound address, four zero bytes fill both IP fields.
		byte[] ip = local.getBoundAddress() == null ? new byte[4] : local.getBoundAddress().getAddress();
		ByteBuffer frame = ByteBuffer.allocate(42);
		frame.put(new byte[] { -1, -1, -1, -1, -1, -1 }).put(mac).putShort((short) 0x0806);
		// Ethernet, IPv4, address sizes 6 and 4, request; sender and target address are both ours.
		frame.putShort((short) 1).putShort((short) 0x0800).put((byte) 6).put((byte) 4).putShort((short) 1);
		// The target MAC is left as six zero bytes.
		frame.put(mac).put(ip).put(new byte[6]).put(ip);
		return frame.array();
	}
}
