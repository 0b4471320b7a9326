/*
 * Finds a free address by scanning, in order, the subnet that the server address and mask define,
 * against a set of taken addresses that is built again on every call.
 */
package com.elviro.vpn.server;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.net.util.SubnetUtils;

import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.User;

/**
 * The virtual network's addresses for new accounts: the server's own (localVirtualAddress) and
 * those held by stored users are taken.
 */
public class IpPool {

	private static IpPool instance = new IpPool();

	public static IpPool getInstance() {
		return instance;
	}

	/**
	 * The lowest free address of the virtual network, or null when all are taken.
	 */
	public synchronized String nextAddress() {
		String server = ConfigManager.getValueOrDefault("localVirtualAddress", "192.168.137.1");
		String mask = ConfigManager.getValueOrDefault("virtualNetworkMask", "255.255.255.0");
		Set<String> used = new HashSet<String>();
		used.add(server);
		for (User user : UserRepository.getAllUsers()) {
			used.add(user.getIp());
		}
		// SubnetUtils lists the hosts without the network and broadcast addresses. With the
		// defaults that is .1 to .254, and .1 is the server, so an empty user store gives
		// 192.168.137.2.
		for (String ip : new SubnetUtils(server, mask).getInfo().getAllAddresses()) {
			if (!used.contains(ip)) {
				return ip;
			}
		}
		return null;
	}
}
