package org.pcap4j.core;

import java.net.InetAddress;

/**
 * Stand-in for an obfuscated pcap4j class that NatSettingsPanel calls, written from what the
 * panel does with it: one address of a device (_00O0) with its netmask (O000). It hands on to
 * pcap4j's PcapAddress.
 */
public class _0oooo_2 {
	private final PcapAddress address;

	_0oooo_2(PcapAddress address) {
		this.address = address;
	}

	public InetAddress _00O0() {
		return address.getAddress();
	}

	public InetAddress O000() {
		return address.getNetmask();
	}
}
