/*
 * Pure pass-through wrapper: every method forwards to the wrapped transport with the same
 * arguments and return value, so its behaviour and exceptions are exactly the inner transport's.
 */
package app.peer;

import app.net3.DatagramTransport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * The outermost layer of a tunnel transport (TunnelSocketFactory); it hands every call to the
 * transport it wraps.
 */
public class FirewallHelper implements DatagramTransport {
	private DatagramTransport inner;

	public FirewallHelper(DatagramTransport inner) {
		this.inner = inner;
	}

	public void receive(DatagramPacket p) throws IOException {
		inner.receive(p);
	}

	public void send(DatagramPacket p) throws IOException {
		inner.send(p);
	}

	public void close() {
		inner.close();
	}

	public int getLocalPort() {
		return inner.getLocalPort();
	}

	public void connect(InetAddress address, int port) throws IOException {
		inner.connect(address, port);
	}

	/**
	 * String.valueOf yields "null" for a null inner transport instead of throwing.
	 */
	public String toString() {
		return String.valueOf(inner);
	}
}
