/*
 * The port is a compiled-in constant, and getPort is the single place both sides read it from.
 */
package com.elviro.common;

/**
 * The UDP port of the administration heartbeat: the client's HeartbeatThread sends to it and the
 * proxy server's UdpListener listens on it.
 */
public class NetConfig {
	private static final int HEARTBEAT_PORT = 5859;

	public static int getPort() {
		return HEARTBEAT_PORT;
	}
}
