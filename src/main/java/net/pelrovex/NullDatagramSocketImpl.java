/*
 * Implements DatagramSocketImpl with every operation a no-op: create, bind, send, receive, join,
 * leave and close do nothing, the peek, TTL and time-to-live getters return 0, and getOption
 * returns null. No state is kept, so calls may come in any order and nothing is sent or received.
 */
package net.pelrovex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

public class NullDatagramSocketImpl extends DatagramSocketImpl {

	protected void create() throws SocketException {}

	protected void bind(int lport, InetAddress laddr) throws SocketException {}

	protected void send(DatagramPacket p) throws IOException {}

	protected int peek(InetAddress i) throws IOException { return 0; }

	protected int peekData(DatagramPacket p) throws IOException { return 0; }

	/**
	 * Returns at once and leaves the packet's buffer, length and address untouched.
	 */
	protected void receive(DatagramPacket p) throws IOException {}

	protected void setTTL(byte ttl) throws IOException {}

	protected byte getTTL() throws IOException { return 0; }

	protected void setTimeToLive(int ttl) throws IOException {}

	protected int getTimeToLive() throws IOException { return 0; }

	protected void join(InetAddress inetaddr) throws IOException {}

	protected void leave(InetAddress inetaddr) throws IOException {}

	protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf)
			throws IOException {}

	protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf)
			throws IOException {}

	protected void close() {}

	public void setOption(int optID, Object value) throws SocketException {}

	public Object getOption(int optID) throws SocketException { return null; }

}
