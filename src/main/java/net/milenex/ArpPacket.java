/*
 * Parses a 28-byte ARP body into public fields and rebuilds a 42-byte Ethernet frame from them.
 * swapSenderAndTarget exchanges the two address pairs, and clone gives an independent copy to
 * change. Operation codes are compared with REQUEST and REPLY.
 */
package net.milenex;

import com.elviro.common.ByteUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An Ethernet/IPv4 ARP message (RFC 826). toBytes gives the whole Ethernet frame, addressed from
 * the sender MAC to the target MAC.
 */
public class ArpPacket {
    public static final int REQUEST = 1;
    public static final int REPLY = 2;

    public int operation;
    public byte[] senderMac = new byte[6];
    public byte[] senderIp = new byte[4];
    public byte[] targetMac = new byte[6];
    public byte[] targetIp = new byte[4];

    /**
     * Reads the 28-byte ARP body that starts at offset.
     */
    public void parse(byte[] data, int offset, int length) {
        ByteUtils.checkBounds(data, offset, length);
        // Fields sit at fixed offsets: operation at 6, sender MAC at 8, sender IP at 14, target
        // MAC at 18 and target IP at 24, ending at 28. Masking with 0xffff keeps the 16-bit code
        // unsigned.
        operation = ByteUtils.bytesToShortBEAt(data, offset + 6) & 0xffff;
        senderMac = ByteUtils.copyRange(data, offset + 8, 6);
        senderIp = ByteUtils.copyRange(data, offset + 14, 4);
        targetMac = ByteUtils.copyRange(data, offset + 18, 6);
        targetIp = ByteUtils.copyRange(data, offset + 24, 4);
    }

    public byte[] toBytes() {
        // The frame is destination (targetMac), source (senderMac) and EtherType 0x0806. The ARP
        // header follows: hardware type 1, protocol 0x0800, address lengths 6 and 4, the operation
        // and the four addresses, for 14 + 28 = 42 bytes.
        return ByteUtils.concat(new byte[][] { targetMac, senderMac, new byte[] { 0x08, 0x06, 0x00, 0x01, 0x08, 0x00, 6, 4 },
                ByteUtils.shortToBytesBE((short) operation), senderMac, senderIp, targetMac, targetIp });
    }

    public boolean isRequest() {
        return operation == REQUEST;
    }

    public boolean isReply() {
        return operation == REPLY;
    }

    public void swapSenderAndTarget() {
        // Only the array references move and operation stays as it was, so a caller building a
        // reply also sets operation to REPLY.
        byte[] mac = senderMac;
        byte[] ip = senderIp;
        senderMac = targetMac;
        senderIp = targetIp;
        targetMac = mac;
        targetIp = ip;
    }

    public InetAddress getSenderAddress() {
        return toAddress(senderIp);
    }

    public InetAddress getTargetAddress() {
        return toAddress(targetIp);
    }

    private static InetAddress toAddress(byte[] ip) {
        try {
            // getByAddress fails only on a length other than 4 or 16, and then null is returned.
            return InetAddress.getByAddress(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public Object clone() {
        // Each array is cloned, so the copy can be swapped or edited without touching this packet.
        ArpPacket copy = new ArpPacket();
        copy.operation = operation;
        copy.senderMac = senderMac.clone();
        copy.senderIp = senderIp.clone();
        copy.targetMac = targetMac.clone();
        copy.targetIp = targetIp.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "ARP operation:" + operation + " sender:" + ByteUtils.toHex(senderMac, ":") + "/" + getSenderAddress()
                + " target:" + ByteUtils.toHex(targetMac, ":") + "/" + getTargetAddress();
    }
}
