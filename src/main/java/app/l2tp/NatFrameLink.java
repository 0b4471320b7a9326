/*
 * Moves frames between the L2TP server and L2tpNatServer. inject hands one to the NAT server's
 * inbound relay, and poll takes the next one from its outbound relay.
 */
package app.l2tp;

import app.nat.L2tpNatServer;

import org.pcap4j.packet.Packet;

/**
 * Outside debug mode, the link between the L2TP server and the NAT server: inject passes a client's
 * Ethernet frame to the NAT relay, and poll waits for the next frame that the NAT server maps back
 * to a client.
 */
public class NatFrameLink {

	private static NatFrameLink instance = new NatFrameLink();

	public static NatFrameLink getInstance() {
		return instance;
	}

	private NatFrameLink() {
	}

	public void inject(Packet packet) {
		L2tpNatServer.getInstance().getIRelay().sendPacket(packet);
	}

	public Packet poll() {
		return L2tpNatServer.getInstance().getORelay().take();
	}
}
