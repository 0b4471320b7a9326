/*
 * Wraps one BlockingPacketQueue. sendPacket offers frames, and take or loop remove them in order,
 * so one side writes and the other reads the way a capture handle is read.
 */
package app.l2tp;

import app.net3.BlockingPacketQueue;

import org.pcap4j.core.PacketListener;
import org.pcap4j.packet.Packet;

/**
 * An in-memory relay of frames between the L2TP server and the NAT server, read the way a capture
 * handle is read.
 */
public class PacketPipe {

	private BlockingPacketQueue<Packet> queue = new BlockingPacketQueue<Packet>(1000, "L2TP NAT relay");

	public static PacketPipe create() {
		return new PacketPipe();
	}

	public void sendPacket(Packet packet) {
		queue.offer(packet);
	}

	/**
	 * Blocks until a frame arrives; null when the wait is interrupted.
	 */
	public Packet take() {
		return queue.take();
	}

	/**
	 * Hands count frames to the listener, or frames without end when count is 0 or less, as
	 * PcapHandle.loop does. Returns when the wait is interrupted.
	 */
	public void loop(int count, PacketListener listener) {
		// With count 3 the loop hands over three frames; a null from take, an interrupted wait,
		// ends it early.
		for (int i = 0; count <= 0 || i < count; i++) {
			Packet packet = queue.take();
			if (packet == null) {
				return;
			}
			listener.gotPacket(packet);
		}
	}
}
