/*
 * A scheduled check over a snapshot of the shared PeerInfo table that acts on remote client peers
 * silent for longer than MessageSender.heartbeatTimeout. A server removes such a peer and tells
 * its other clients through MessageSender.broadcastPeer; a client only resets the state of a
 * direct link.
 */
package com.elviro.vpn.common;

import com.elviro.vpn.common.type.PeerInfo;

import scheduling.Scheduler;

/**
 * Watches the peers' last signs of life (heartbeats and frames renew them). On the server a peer
 * silent for longer than the heartbeat timeout is dropped; L2TP sessions keep their own hellos. On
 * a client a silent direct link is given up, so frames go through the server again.
 */
public class HeartbeatMonitor extends Scheduler {
	private static HeartbeatMonitor instance = new HeartbeatMonitor();

	public static HeartbeatMonitor getInstance() {
		return instance;
	}

	public void run() {
		long now = System.currentTimeMillis();
		boolean server = !PeerInfo.getLocalInfo().isClient();
		// A snapshot, so peers can be removed while the loop runs.
		PeerInfo[] peers = PeerInfo.snapshotPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo peer = peers[i];
			// getCreatedTime is the time compared: with the default 120000 ms timeout, a peer
			// whose time is 121 s old is acted on and one exactly 120 s old is not.
			if (peer == null || peer.isLocal() || !peer.isEnabled() || !peer.isClient()
					|| now - peer.getCreatedTime() <= MessageSender.heartbeatTimeout) {
				continue;
			}
			if (!server) {
				if (peer.isConnected()) {
					LOG.info("The direct link to " + peer.getDisplayName() + " is silent; frames go through the server.");
					// Only the state changes; the peer stays in the table.
					peer.setState(0);
				}
			} else if (peer.isActive() && !MessageSender.isL2tp(peer)) {
				LOG.info("No heartbeat from " + peer.getDisplayName() + " for " + (now - peer.getCreatedTime()) / 1000
						+ " s. The peer is dropped.");
				PeerInfo.removePeer(peer);
				MessageSender.broadcastPeer(peer, false);
			}
		}
	}
}
