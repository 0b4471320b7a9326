/*
 * Builds raw Ethernet frames from a fixed template by rewriting the MAC addresses, the IPv4
 * addresses and the ICMPv4 echo sequence number. The template is parsed once into a chain of
 * pcap4j builders (Ethernet, IPv4, ICMPv4 common, ICMPv4 echo) held in static fields. Every
 * encapsulate call mutates and rebuilds that one shared chain. main only calls encapsulate twice
 * and discards the results.
 */
package vpn.esp;

import com.elviro.common.ByteUtils;
import org.pcap4j.util.MacAddress;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.logging.LogConfig;

import org.apache.log4j.Logger;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.IcmpV4CommonPacket;
import org.pcap4j.packet.IcmpV4EchoPacket;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.packet.IpV4Packet;

public class EspTestHarness {

    private static Logger log = LogConfig.getLogger(EspTestHarness.class);

    /**
     * Hex form of the template frame; it must parse as Ethernet carrying IPv4, ICMPv4 and an echo
     * message, because encapsulate looks up each of those layers.
     */
    private static String templateHex =
        "282cb29d3e635cf938aae87c08004500001d57a700008001126bc0a800160808080808009042010005bd61";

    private static byte[] templateBytes = ByteUtils.hexToBytes(templateHex);

    private static short sequence = 0;

    private static EthernetPacket factory = null;

    private static EthernetPacket.Builder session = null;

    private static IpV4Packet.Builder espProcessor = null;

    private static IcmpV4CommonPacket.Builder ipsecContext = null;

    private static IcmpV4EchoPacket.Builder espTransformer = null;

    /**
     * Pre-increments a shared counter and wraps past the short range to zero: after 32767 the
     * increment yields -32768, which is reset. The sequence therefore runs 1 to 32767, then 0, 1
     * and so on.
     */
    public static short nextSequence() {
        sequence++;
        if (sequence < 0) {
            sequence = 0;
        }
        return sequence;
    }

    public static byte[] encapsulate(byte[] srcMac, byte[] dstMac, InetAddress localAddress, InetAddress remoteAddress) {

        try {
            // Wires the builder chain lazily on first use. Linking each builder as the payload
            // builder of the layer above lets session.build() rebuild every layer. The checksum
            // flags make the IPv4 and ICMPv4 checksums be recomputed after the address and
            // sequence changes.
            if (factory == null) {
                factory = EthernetPacket.newPacket(templateBytes, 0, templateBytes.length);
                session = factory.getBuilder();
                espProcessor = factory.get(IpV4Packet.class).getBuilder();
                ipsecContext = factory.get(IcmpV4CommonPacket.class).getBuilder();
                espTransformer = factory.get(IcmpV4EchoPacket.class).getBuilder();
                ipsecContext.payloadBuilder(espTransformer);
                espProcessor.payloadBuilder(ipsecContext);
                session.payloadBuilder(espProcessor);
                espProcessor.correctChecksumAtBuild(true);
                ipsecContext.correctChecksumAtBuild(true);
            }

            session.srcAddr(MacAddress.getByAddress(srcMac));
            session.dstAddr(MacAddress.getByAddress(dstMac));
            // Both addresses must be Inet4Address; anything else throws ClassCastException out of
            // this method, since only IllegalRawDataException is caught.
            espProcessor.dstAddr((Inet4Address) remoteAddress);
            espProcessor.srcAddr((Inet4Address) localAddress);
            espTransformer.sequenceNumber(nextSequence());

            return session.build().getRawData();
        } catch (IllegalRawDataException e) {
            // Callers get null rather than an exception when the template cannot be parsed.
            log.error(e, e);
            return null;
        }
    }

    public static void main(String args[]) {
        try {
            byte[] srcMac = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x0, 0x01};
            byte[] dstMac = new byte[] { 0x05, 0x06, 0x07, 0x08, 0x09, 0x00};
            encapsulate(srcMac, dstMac, InetAddress.getByName("192.168.137.1"), InetAddress.getByName("192.168.137.8"));
            encapsulate(srcMac, dstMac, InetAddress.getByName("192.168.137.1"), InetAddress.getByName("192.168.137.9"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

}
