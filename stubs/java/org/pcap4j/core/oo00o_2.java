package org.pcap4j.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an obfuscated pcap4j class that NatSettingsPanel calls, written from what the
 * panel does with it: one network device, with its name (_00oo_4) and its addresses (_00Oo). It
 * hands on to pcap4j's PcapNetworkInterface.
 */
public class oo00o_2 {
	private final PcapNetworkInterface device;

	oo00o_2(PcapNetworkInterface device) {
		this.device = device;
	}

	public String _00oo_4() {
		return device.getName();
	}

	public List<_0oooo_2> _00Oo() {
		List<_0oooo_2> addresses = new ArrayList<_0oooo_2>();
		for (PcapAddress address : device.getAddresses()) {
			addresses.add(new _0oooo_2(address));
		}
		return addresses;
	}
}
