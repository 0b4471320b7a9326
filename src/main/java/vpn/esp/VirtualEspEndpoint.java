/*
 * Implements EspChannel entirely in memory with two queues. Packets given to offerIncoming are
 * returned by readPacket. Packets passed to writePacket gain an 8-byte header and come back out of
 * pollOutgoing. Nothing is bound, so close and connect do nothing and getLocalPort returns 0.
 */
package vpn.esp;

import com.elviro.common.ByteUtils;

import java.io.IOException;
import java.net.InetAddress;

import app.logging.LogConfig;
import app.net3.BlockingPacketQueue;

import org.apache.log4j.Logger;

/**
 * Virtual connection that passes ESP packets through in-memory queues
 * instead of going outside the box.
 */

public class VirtualEspEndpoint<E> implements EspChannel {

    private static Logger log = LogConfig.getLogger(VirtualEspEndpoint.class);

    /**
     * Written, truncated to 16 bits, into the first two bytes of each outgoing header.
     */
    private int spi = 0;

    private BlockingPacketQueue inQueue = new BlockingPacketQueue(1000, "Virtual ESP In Queue");

    private BlockingPacketQueue outQueue = new BlockingPacketQueue(1000, "Virtual ESP Out Queue");

    public VirtualEspEndpoint(int spi) throws IOException {
        this.spi = spi;
    }

    @Override
    public void offerIncoming(EspPacket packet) {
        inQueue.offer(packet);
    }

    @Override
    public EspPacket pollOutgoing() {
        return (EspPacket) outQueue.take();
    }

    public void clearOutgoing() {
        outQueue.clear();
    }

    @Override
    public EspPacket readPacket(EspPacket packet) throws IOException {
        EspPacket p = (EspPacket) inQueue.take();
        if (p == null) {
            log.warn("Got null from IPsec<-->L2TP comm queue.");
        }
        // With a caller-supplied packet, the data is copied into that packet's existing buffer at
        // its offset, so the buffer needs room for the incoming length or arraycopy throws. With
        // no packet supplied, the queued packet itself is returned.
        if (packet != null) {
            packet.setSocketAddress(p.getSocketAddress());
            System.arraycopy(p.getData(), p.getOffset(), packet.getData(), packet.getOffset(), p.getLength());
            packet.setLength(p.getLength());
            packet.setPayload(p.getPayload());
            return packet;
        } else {
            return p;
        }
    }

    @Override
    public void writePacket(EspPacket packet) throws IOException {
        // Prepend an 8-byte header: source port, destination port, length, zero checksum
        byte[] spiBytes = ByteUtils.shortToBytesBE((short) spi);
        byte[] port = ByteUtils.shortToBytesBE((short) packet.getPort());
        byte[] lengthBytes = ByteUtils.shortToBytesBE((short) (packet.getLength() + 8));
        // Bytes 6 and 7 stay zero from array initialisation. For a 100-byte packet, both the array
        // and the length field are 108.
        byte[] newBytes = new byte[packet.getLength() + 8];
        System.arraycopy(spiBytes, 0, newBytes, 0, 2);
        System.arraycopy(port, 0, newBytes, 2, 2);
        System.arraycopy(lengthBytes, 0, newBytes, 4, 2);
        System.arraycopy(packet.getData(), packet.getOffset(), newBytes, 8, packet.getLength());
        // The caller's own packet object is queued, now pointing at the new array from offset 0.
        packet.setData(newBytes, 0, newBytes.length);
        outQueue.offer(packet);
    }

    @Override
    public void close() {
    }

    @Override
    public int getLocalPort() {
        return 0;
    }

    @Override
    public void connect(InetAddress arg0, int arg1) throws IOException {

    }

}
