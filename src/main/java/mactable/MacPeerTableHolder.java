/*
 * Keeps one shared holder whose stop() walks the current peers and removes each peer's learnt MAC
 * entries from MacPeerTable.
 */
package mactable;

import app.peer.MacPeerTable;

import com.elviro.vpn.common.type.PeerInfo;

/**
 * Owns the table of MAC addresses learnt behind the peers (app.peer.MacPeerTable) for the time the
 * VPN runs.
 */
public class MacPeerTableHolder {
	private static MacPeerTableHolder instance = new MacPeerTableHolder();

	public static MacPeerTableHolder getInstance() {
		return instance;
	}

	/**
	 * Forgets every learnt address when the VPN stops.
	 */
	public void stop() {
		// The loop runs over the returned array, so how many peers it visits is fixed at this
		// call.
		PeerInfo[] peers = PeerInfo.snapshotPeers();
		for (int i = 0; i < peers.length; i++) {
			MacPeerTable.removeByPeer(peers[i]);
		}
	}
}
