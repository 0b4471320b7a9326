/*
 * Runnable that sends one packet to every known peer except its sender, identified by MAC address.
 * The peer list is a snapshot taken when the task runs. A client-side local peer sends only to
 * ready, non-local, non-auto-address peers over their effective address. Otherwise the packet goes
 * to active non-local peers over their remote address and connection.
 */
package com.elviro.vpn.common;

import com.elviro.common.ByteUtils;
import com.elviro.vpn.common.type.PeerInfo;

import app.logging.LogConfig;
import app.net3.UdpSender;

import org.apache.log4j.Logger;

public class PeerBroadcaster implements Runnable {
	private static Logger LOG = LogConfig.getLogger(PeerBroadcaster.class);
	byte[] packet;
	int offset;
	int length;
	byte[] senderAddr;

	public PeerBroadcaster(byte[] packet, int offset, int length,
			byte[] senderAddr) {
		this.packet = packet;
		this.offset = offset;
		this.length = length;
		this.senderAddr = senderAddr;
	}

	public void run() {
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Send all peers.");
		}

		// Works on a snapshot, so peers added or removed during the loop do not affect this pass;
		// null slots are skipped.
		PeerInfo[] peers = PeerInfo.snapshotPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo peer = peers[i];
			if (peer == null) {
				continue;
			}
			// In client mode a packet is sent only when all five hold: the peer is not local, the
			// local peer is ready, the peer is not auto-address, its MAC differs from the
			// sender's, and its state is 1.
			if (localPeer.isClient()) {
				// state 1 means the peer is ready
				if (!(peer.isLocal() || !localPeer.isReady()
						|| peer.isAutoAddress()
						|| ByteUtils.arrayEquals(senderAddr,
								peer.getMacAddress()) || peer.getState() != 1)) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Ready to send package to this peer:" + peer);
					}
					// Each send gets its own clone of the whole buffer, with the same offset and
					// length, so no send shares the array with another.
					UdpSender.sendPacket((byte[]) packet.clone(), offset,
							length, peer.getEffectiveAddress(), peer.getWeight(),
							peer.getClientSession(), false);
				}
			} else {
				if (!peer.isLocal() && peer.isActive()) {
					if (ByteUtils.arrayEquals(senderAddr,
							peer.getMacAddress())) {
						continue;
					}
					UdpSender.sendPacket((byte[]) packet.clone(), offset,
							length, peer.getRemoteAddress(), peer
									.getRemotePort(), peer.getConnection(), false);
				}
			}
		}
	}
}
