/*
 * Runs a DNS zone, named from "vdns." plus a fixed domain, that maps names to addresses. start
 * binds the resolver's local address, builds the zone, registers it with ZoneManager and starts
 * serving. addRecord and removeRecord change the live zone only after start has succeeded. stop
 * clears the started flag, so a later start builds a fresh zone.
 */
package com.elviro.vpn.common;

import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import dns.server.NetUtil;
import dns.Zone;
import dns.server.ZoneManager;
import records.ARecord;
import records.SoaRecord;
import persistence.DataStore;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class DnsServerManager {
	private static Logger LOG = LogConfig.getLogger(DnsServerManager.class);
	private boolean started = false;

	public static DnsServerManager getInstance() {
		if (DnsServerManager.instance == null) {
			DnsServerManager.instance = new DnsServerManager();
		}
		return DnsServerManager.instance;
	}

	/**
	 * The empty name and "server" both point at the local peer's bound address. Then each stored
	 * User gets a record under its username pointing at its IP.
	 */
	public void buildZone() {
		if (started) {
			return;
		}
		String zoneName = "vpnvendor.example";
		dnsServer = new Zone("vdns." + zoneName, new SoaRecord("vdns."
				+ zoneName, "vdns." + zoneName, "root.one.vdns." + zoneName, 11,
				28800, 7200, 604800, 86400));
		dnsServer.addRecord("", new ARecord(0, PeerInfo.getLocalInfo()
				.getBoundHostAddress()));
		dnsServer.addRecord("server", new ARecord(0, PeerInfo.getLocalInfo()
				.getBoundHostAddress()));

		Iterator result = DataStore.query("from User", (Hashtable) null);
		while (result.hasNext()) {
			User user = (User) result.next();
			dnsServer.addRecord(user.getUsername(), new ARecord(0, user.getIp()));
		}

	}

	/**
	 * Does nothing before start succeeds, because the zone object does not exist until buildZone
	 * runs.
	 */
	public void addRecord(String host, String ip) {
		if (!started) {
			return;
		}
		ARecord record1 = new ARecord(0, ip);
		dnsServer.addRecord(host, record1);
	}

	public void removeRecord(String host) {
		if (!started) {
			return;
		}
		dnsServer.removeRecord(host);
	}

	public void start() {
		if (started) {
			return;
		}
		try {
			// The bind address is the local peer's auth key when the peer is marked dirty, and its
			// bound host address otherwise.
			String bindAddress = PeerInfo.getLocalInfo().isDirty() ? PeerInfo
					.getLocalInfo().getAuthKey() : PeerInfo.getLocalInfo()
					.getBoundHostAddress();

			// A name that cannot be resolved is only logged, and the zone is still built and
			// started.
			try {
				NetUtil.setLocalAddress(InetAddress.getByName(bindAddress));
			} catch (UnknownHostException e1) {
				LOG.error(e1, e1);
			}

			ZoneManager zm = ZoneManager.getInstance();
			buildZone();
			zm.addZone(dnsServer);
			zm.start();
			// Set only after the zone server has started. If anything throws, the error is logged
			// and started stays false, so a later start tries again.
			started = true;
		} catch (Throwable e) {
			LOG.error(e, e);
		}
	}

	/**
	 * Always stops ZoneManager and clears the flag, even if start never succeeded.
	 */
	public void stop() {
		ZoneManager.getInstance().stop();
		started = false;
	}

	private static DnsServerManager instance = null;

	private Zone dnsServer = null;
}
