package org.pcap4j.core;

/**
 * Stand-in for an obfuscated pcap4j exception that NatSettingsPanel catches: pcap could not list
 * the devices. It carries pcap4j's PcapNativeException.
 */
public class _0ooooo extends Exception {
	private static final long serialVersionUID = 1L;

	_0ooooo(PcapNativeException cause) {
		super(cause.getMessage(), cause);
	}
}
