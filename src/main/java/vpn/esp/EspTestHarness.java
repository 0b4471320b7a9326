package vpn.esp;

import com.elviro.common.ByteUtils;
import app.util.MacAddress;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.logging.LogConfig;
import app.messages.Cryptor;
import app.messages.EspHeader;
import app.messages.EspLayer;
import app.messages.PacketDecoder;
import app.messages.ParseError;

import org.apache.log4j.Logger;

public class EspTestHarness {

    private static Logger log = LogConfig.getLogger(EspTestHarness.class);

    /**
     * Template frame parsed once; every field other than the MACs, IP addresses and ESP sequence
     * is reused unchanged in each call.
     */
    private static String templateHex =
        "282cb29d3e635cf938aae87c08004500001d57a700008001126bc0a800160808080808009042010005bd61";

    private static byte[] templateBytes = ByteUtils.hexToBytes(templateHex);

    private static short sequence = 0;

    private static PacketDecoder factory = null;

    private static PacketDecoder.PacketBuilder session = null;

    private static Cryptor.Processor espProcessor = null;

    private static EspLayer.Builder ipsecContext = null;

    private static EspHeader.Builder espTransformer = null;

    public static short nextSequence() {
        // The short wraps past 32767 to a negative value, which is reset to 0, so values run
        // 1..32767, then 0, 1, and so on.
        sequence++;
        if (sequence < 0) {
            sequence = 0;
        }
        return sequence;
    }

    public static byte[] encapsulate(byte[] srcMac, byte[] dstMac, InetAddress localAddress, InetAddress remoteAddress) {

        try {
            // First call only: builders are chained session -> espProcessor -> ipsecContext ->
            // espTransformer so that build() emits every layer.
            if (factory == null) {
                factory = PacketDecoder.decode(templateBytes, 0, templateBytes.length);
                session = factory.getBuilder();
                espProcessor = factory.getLayer(Cryptor.class).getBuilder();
                ipsecContext = factory.getLayer(EspLayer.class).getBuilder();
                espTransformer = factory.getLayer(EspHeader.class).getBuilder();
                ipsecContext.attach(espTransformer);
                espProcessor.attach(ipsecContext);
                session.attach(espProcessor);
                espProcessor.setEnabled(true);
                ipsecContext.setEnabled(true);
            }

            session.setSourceMac(MacAddress.fromBytes(srcMac));
            session.setDestinationMac(MacAddress.fromBytes(dstMac));
            // Both addresses must be Inet4Address; anything else throws ClassCastException out of
            // this method, since only ParseError is caught.
            espProcessor.setRemoteAddress((Inet4Address) remoteAddress);
            espProcessor.setLocalAddress((Inet4Address) localAddress);
            espTransformer.setSequence(nextSequence());

            return session.build().toBytes();
        } catch (ParseError e) {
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
