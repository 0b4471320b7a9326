/*
 * Wraps a DatagramPacket together with an arbitrary payload object, so an ESP datagram can travel
 * with extra data attached. The address, port, data and length accessors all delegate to the
 * wrapped packet. Equality and hashing depend only on that packet, not on the payload.
 */
package vpn.esp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;

public class EspPacket<E> {

    /**
     * Every delegating method, hashCode and equals dereference this field, so it must be non-null
     * before any of them is called.
     */
    private DatagramPacket packet = null;

    private E payload = null;

    public EspPacket(DatagramPacket packet, E payload) {
        this.packet = packet;
        this.payload = payload;
    }

    public DatagramPacket getPacket() {
        return packet;
    }

    public void setPacket(DatagramPacket packet) {
        this.packet = packet;
    }

    public E getPayload() {
        return payload;
    }

    public void setPayload(E payload) {
        this.payload = payload;
    }

    /**
     * Because payload is ignored, two wrappers around the same DatagramPacket are equal and hash
     * alike even when their payloads differ.
     */
    @Override
    public int hashCode() {
        return packet.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EspPacket) {
            return packet.equals(((EspPacket<?>) obj).packet);
        }
        // Any argument that is not an EspPacket is compared against the wrapped DatagramPacket
        // itself.
        return packet.equals(obj);
    }

    public InetAddress getAddress() {
        return packet.getAddress();
    }

    public int getPort() {
        return packet.getPort();
    }

    public byte[] getData() {
        return packet.getData();
    }

    public int getOffset() {
        return packet.getOffset();
    }

    public int getLength() {
        return packet.getLength();
    }

    public void setData(byte[] buf, int offset, int length) {
        packet.setData(buf, offset, length);
    }

    public void setAddress(InetAddress iaddr) {
        packet.setAddress(iaddr);
    }

    public void setPort(int iport) {
        packet.setPort(iport);
    }

    public void setSocketAddress(SocketAddress address) {
        packet.setSocketAddress(address);
    }

    @Override
    public String toString() {
        return packet.toString();
    }

    public SocketAddress getSocketAddress() {
        return packet.getSocketAddress();
    }

    public void setData(byte[] buf) {
        packet.setData(buf);
    }

    public void setLength(int length) {
        packet.setLength(length);
    }

}
