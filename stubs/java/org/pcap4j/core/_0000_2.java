package org.pcap4j.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an obfuscated pcap4j class that NatSettingsPanel calls, written from what the
 * panel does with it: OO0o lists the network devices. It hands on to pcap4j's Pcaps.findAllDevs.
 */
public class _0000_2 {

	public static List<oo00o_2> OO0o() throws _0ooooo {
		List<oo00o_2> devices = new ArrayList<oo00o_2>();
		try {
			for (PcapNetworkInterface device : Pcaps.findAllDevs()) {
				devices.add(new oo00o_2(device));
			}
		} catch (PcapNativeException e) {
			throw new _0ooooo(e);
		}
		return devices;
	}
}
