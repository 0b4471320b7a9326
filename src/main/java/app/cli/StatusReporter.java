/*
 * Builds the status reply: uptime measured from the ClientSettings start time, the online user
 * count, and one tab-separated line per known peer.
 */
package app.cli;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.type.PeerInfo;

public class StatusReporter {
	private static StatusReporter instance = new StatusReporter();

	public static StatusReporter getInstance() {
		return instance;
	}

	private StatusReporter() {
	}
	
	public String getUptime() {
		long current = System.currentTimeMillis();
		long startTime = ClientSettings.getInstance().getStartTime();
		long up = current - startTime;
		// Seconds are dropped. For example, 90,061,000 ms gives 1 day, 1 hour and 1 minute,
		// because each remainder passes to the next smaller unit.
		long day = up / (1000 * 60 * 60 * 24);
		long hour = up % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
		long minute = up % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) / (1000 * 60);
		return day + " day(s) " + hour + " hour(s) " + minute + " minute(s)";
	}

	public StringBuffer getStatus(String command) {
		StringBuffer rc = new StringBuffer();
		rc.append("Server up time:" + getUptime() + "\r\n");
		rc.append("Online user number:" + PeerInfo.recountEnabled() + "\r\n");
		PeerInfo[] peers = PeerInfo.snapshotPeers();
		for (int i = 0; i < peers.length; i++) {
			PeerInfo peer = peers[i];
			// Empty slots in the snapshot array are skipped.
			if (peer == null)
				continue;
			String vpnAddress = "";
			// For client peers, the fourth column holds the protocol instead of a VPN address.
			if (peer.isClient())
				vpnAddress = peer.getProtocol();
			else
				vpnAddress = peer.getVpnAddress();
			rc.append(peer.getDisplayName() + "\t" + peer.getBoundHostAddress() + "\t" + peer.getRemoteHost() + "\t" + vpnAddress + "\t" + peer.getInterfaceName() + "\r\n");
		}
		return rc;
	}

	public StringBuffer getEmptyStatus(String command) {
		return new StringBuffer();
	}
}
