/*
 * Adapts a SOCKS5 UDP socket to the DatagramTransport interface by copying packets at both ends.
 * Sends always go out from a fresh, exactly sized array. Receives land in a larger scratch packet
 * and are then copied into the caller's buffer at its offset.
 */
package app.net3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Arrays;

import socks.Socks5DatagramSocket;

/**
 * A datagram transport whose packets go through the UDP relay of a SOCKS5 proxy: the default
 * proxy that proxyconf.ProxySettings.setDefault installs. The SOCKS library knows IPv4 addresses
 * only, so the program runs with java.net.preferIPv4Stack=true. The SOCKS socket reads and writes
 * payloads at the start of a packet's buffer, so packets with an offset (the tunnel's payload
 * lies at offset 50) are copied.
 */
public class Socks5DatagramTransport extends Socks5DatagramSocket implements DatagramTransport {

	public Socks5DatagramTransport(int localPort) throws IOException {
		super(localPort);
	}

	@Override
	public void send(DatagramPacket p) throws IOException {
		// For example, a packet at offset 50 with length 100 becomes a new 100-byte array holding
		// bytes 50 to 149, so the relay sees the payload at index 0.
		super.send(new DatagramPacket(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()),
				p.getLength(), p.getAddress(), p.getPort()));
	}

	@Override
	public synchronized void receive(DatagramPacket p) throws IOException {
		// room for the payload and the relay's header (at most 262 bytes)
		DatagramPacket in = new DatagramPacket(new byte[p.getLength() + 262], p.getLength() + 262);
		super.receive(in);
		// A payload longer than the caller's length is cut to that length, for example 1600 bytes
		// into a 1550-byte packet.
		int length = Math.min(in.getLength(), p.getLength());
		System.arraycopy(in.getData(), 0, p.getData(), p.getOffset(), length);
		p.setLength(length);
		p.setAddress(in.getAddress());
		p.setPort(in.getPort());
	}
}
