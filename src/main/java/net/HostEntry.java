/*
 * Holds a mutable host and port pair with value equality and a "host:port" text form;
 * getInetAddress resolves the name on each call.
 */
package net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host name and port, such as a proxy to connect through. Entries with the same host and port
 * are equal.
 */
public class HostEntry {

	private String host;
	private int port;

	public HostEntry(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The address of the host, or null when the name does not resolve. */
	public InetAddress getInetAddress() {
		try {
			// Resolves on every call, so it can block on DNS; a null host gives the loopback
			// address, as InetAddress.getByName does.
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostEntry)) {
			return false;
		}
		HostEntry other = (HostEntry) obj;
		// The fields have setters, so changing one while the entry is a key in a hash map leaves
		// it stored under its old hash.
		return port == other.port && (host == null ? other.host == null : host.equals(other.host));
	}

	@Override
	public int hashCode() {
		// Example: host "a" (hash 97) and port 1080 give 97 * 31 + 1080 = 4087.
		return (host == null ? 0 : host.hashCode()) * 31 + port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
