/*
 * Keeps a process-wide map from MAC address to peer, guarded by one lock object. Keys match by
 * bytes alone, so getByBytes finds entries that putBytes stored with the peer's display name as
 * label, and removeByPeer uses that label to drop all of a peer's addresses.
 */
package app.peer;

import com.elviro.vpn.common.type.PeerInfo;

import app.logging.LogConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

// 将虚拟的mac地址和 PeerInfo 进行gengxin
public class MacPeerTable {
	private static Logger log = LogConfig.getLogger(MacPeerTable.class);
	/**
	 * Putting the same bytes again replaces the peer but the map keeps the first key object, so
	 * its label stays that of the first insertion.
	 */
	private static Map<MacAddress, PeerInfo> peers = new LinkedHashMap<MacAddress, PeerInfo>();
	private static Object lock = new Object();

	public static void put2(MacAddress mac, PeerInfo p) {
		synchronized (lock) {
			((Map) peers).put(mac, p);
		}
		if (log.isDebugEnabled()) {
			log.debug("put " + mac + ":" + p);
		}
	}

	public static PeerInfo get(MacAddress mac) {
		PeerInfo p;
		synchronized (lock) {
			p = peers.get(mac);
			if (log.isDebugEnabled()) {
				log.debug("get " + mac + ":" + p);
			}
		}

		return p;
	}

	public static PeerInfo getByBytes(byte[] bytes) {
		return get(new MacAddress(bytes));
	}

	public static void putBytes(byte[] b, PeerInfo p) {
		put2(new MacAddress(b, p.getDisplayName()), p);
	}

	// if a peer disconnected, we want to remove all mac addresses mapped to it.
	public static void removeByPeer(PeerInfo p) {
		synchronized (lock) {
			Set allMacAddresses = peers.keySet();
			List<MacAddress> removeList = new ArrayList<MacAddress>();
			// Matches are gathered first and removed in a second pass, because calling
			// peers.remove while iterating the key set would throw
			// ConcurrentModificationException.
			for (Iterator i = allMacAddresses.iterator(); i.hasNext();) {
				MacAddress mac = (MacAddress) i.next();
				if (mac.getLabel().equals(p.getDisplayName())) {
					removeList.add(mac);
				}
			}

			for (Iterator i = removeList.iterator(); i.hasNext();) {
				MacAddress mac = (MacAddress) i.next();
				peers.remove(mac);
				if (log.isDebugEnabled()) {
					log.debug("remove mac address:" + mac);
				}
			}
		}
	}
}
