/*
 * Keeps a process-wide set of the MAC strings of active peers, added or removed one per call.
 */
package session;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The MAC addresses (hex strings) of the peers that have a session on this server.
 */
public class PeerSessionControl {
	/**
	 * A copy-on-write set, so calls from several threads need no lock and a MAC added twice is
	 * kept once.
	 */
	private static Set<String> activeMacs = new CopyOnWriteArraySet<String>();

	public static void setPeerActive(boolean active, String mac) {
		if (active) {
			activeMacs.add(mac);
		} else {
			activeMacs.remove(mac);
		}
	}
}
