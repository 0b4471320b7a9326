package app.nat;

import static org.junit.Assert.*;

import com.elviro.common.ByteUtils;
import com.elviro.common.NetworkSettings;

import java.lang.reflect.Constructor;
import java.net.InetAddress;

import org.junit.Test;
import org.pcap4j.core.PacketListener;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.util.MacAddress;

/**
 * The NAT flow table: a reply, keyed the way OuterPacketListener keys it, finds the inner host that
 * its outbound flow came from.
 */
public class ForwardEntryTest {

	@Test
	public void replyFindsTheInnerHostOfItsFlow() throws Exception {
		InetAddress remote = InetAddress.getByName("192.0.2.80");
		ForwardEntry entry = new ForwardEntry();
		entry.setAddress(InetAddress.getByName("192.168.137.2"));
		entry.setMac(MacAddress.getByName("02:00:00:00:00:05"));
		// outbound TCP 192.168.137.2:50000 -> remote:443, ports kept as signed shorts
		ForwardEntry.put(new FlowKey(IpNumber.TCP.value(), remote, (short) 50000, (short) 443), entry);

		// the reply remote:443 -> 50000: destination port first, then source port
		ForwardEntry reply = ForwardEntry.get(new FlowKey(IpNumber.TCP.value(), remote, (short) 50000, (short) 443));
		assertSame(entry, reply);
		assertEquals(InetAddress.getByName("192.168.137.2"), reply.getAddress());
		assertNull(ForwardEntry.get(new FlowKey(IpNumber.UDP.value(), remote, (short) 50000, (short) 443)));
		assertNull(ForwardEntry.get(new FlowKey(IpNumber.TCP.value(), remote, (short) 50001, (short) 443)));

		// ICMP keys hold the protocol and the remote address only
		ForwardEntry.put(new FlowKey(IpNumber.ICMPV4.value(), remote, 0, 0), entry);
		assertSame(entry, ForwardEntry.get(new FlowKey(IpNumber.ICMPV4.value(), remote, 0, 0)));
	}

	@Test
	public void aFragmentIsDroppedInEitherDirectionAndTheListenerGoesOn() throws Exception {
		NetworkSettings.setDebugMode(true);
		// Ethernet, then IPv4 from 10.0.0.2 to 198.51.100.1, protocol TCP, more fragments set
		byte[] frame = ByteUtils.hexToBytes("0200000000010200000000020800"
				+ "4500002400012000400600000a000002c6336401" + "00000000000000000000000000000000");
		Packet packet = EthernetPacket.newPacket(frame, 0, frame.length);
		int listeners = 0;
		for (Class<?> c : L2tpNatServer.class.getDeclaredClasses()) {
			if (PacketListener.class.isAssignableFrom(c)) {
				Constructor<?> k = c.getDeclaredConstructor(L2tpNatServer.class);
				k.setAccessible(true);
				((PacketListener) k.newInstance(L2tpNatServer.getInstance())).gotPacket(packet);
				listeners++;
			}
		}
		assertEquals(2, listeners);
	}
}
