/*
 * Holds the access list and its mode in one lazily made instance that reload fills from the
 * settings on first use. Callers edit the list and mode, call saveConfig to store them and
 * applyChanges to mark the connected peers again. isBlocked is the one test that applyChanges,
 * isDenied and isAuthorized all go through.
 */
package com.elviro.vpn.common;

import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.server.UserRepository;

import java.util.List;
import java.util.Vector;

/**
 * The access list: peer (user) names and a work mode, 0 for a black list (the names listed are
 * refused) or 1 for a white list (only the names listed are let in). Kept in the settings under
 * "workMode" and "accessList" (names separated by ';'). The server refuses the logins of blocked
 * users; on both sides the frames and messages of blocked peers are dropped.
 */
public class VpnManager {
	private static VpnManager instance = null;

	private List<String> accessList = new Vector<String>();

	private int workMode = 0;

	/**
	 * Synchronized so two first callers cannot make two instances; the list is loaded before the
	 * instance is handed out.
	 */
	public static synchronized VpnManager getInstance() {
		if (instance == null) {
			instance = new VpnManager();
			instance.reload();
		}
		return instance;
	}

	public void reload() {
		workMode = ConfigManager.getInt("workMode", 0);
		accessList.clear();
		// An empty setting splits into one empty string, which addEntry skips, so the list ends up
		// empty.
		String[] names = ConfigManager.getValueOrDefault("accessList", "").split(";");
		for (int i = 0; i < names.length; i++) {
			addEntry(names[i]);
		}
	}

	public void saveConfig() {
		StringBuilder names = new StringBuilder();
		for (String name : accessList) {
			// Every name gets a trailing ';', so a and b are stored as "a;b;"; reload's split
			// drops the empty tail.
			names.append(name).append(';');
		}
		ConfigManager.setValue("workMode", String.valueOf(workMode));
		ConfigManager.setValue("accessList", names.toString());
	}

	/**
	 * Marks every peer by the list (PeerInfo autoAddress: denied).
	 */
	public void applyChanges() {
		PeerInfo[] peers = PeerInfo.snapshotPeers();
		for (int i = 0; i < peers.length; i++) {
			// Only remote client peers are marked; the local peer and peers that are not clients
			// keep their state.
			if (!peers[i].isLocal() && peers[i].isClient()) {
				peers[i].setAutoAddress(isBlocked(peers[i].getDisplayName()));
			}
		}
		EventMessage.postEvent(3);
	}

	/**
	 * The live list of names.
	 */
	public List<String> getAccessList() {
		// The Vector itself is returned, so edits made through it skip addEntry's trimming and
		// duplicate check.
		return accessList;
	}

	public int getWorkMode() {
		return workMode;
	}

	public void setWorkMode(int workMode) {
		this.workMode = workMode;
	}

	public void addEntry(String name) {
		if (!name.trim().equals("") && !accessList.contains(name.trim())) {
			accessList.add(name.trim());
		}
	}

	public void removeEntry(String name) {
		accessList.remove(name);
	}

	public boolean isListed(String name) {
		return accessList.contains(name);
	}

	public boolean isBlocked(String name) {
		// Any mode other than 1 acts as a black list.
		return workMode == 1 ? !isListed(name) : isListed(name);
	}

	public boolean isDenied(String name) {
		return isBlocked(name);
	}

	/**
	 * An account of the user store that the list does not block.
	 */
	public boolean isAuthorized(String username) {
		return UserRepository.findUser(username) != null && !isBlocked(username);
	}
}
