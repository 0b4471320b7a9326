/*
 * Checks that ArpProcessor answers an ARP request for an address in its table on behalf of that
 * client. The request goes into the L2tpAdapter singleton with send, and the reply is read back
 * from it with receive. The adapter must therefore have a PacketHandler, and the processor's
 * thread must be running, before the request is sent.
 */
package net.milenex;

import static org.junit.Assert.*;

import app.l2tp.L2tpClientSession;
import app.peer.MacAddress;

import com.elviro.common.ByteUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * An ARP request that the VPN side sends for an L2TP client's address is answered with the
 * client's MAC.
 */
public class ArpProcessorTest {

    @Test(timeout = 10000)
    public void requestForAClientIsAnswered() throws Exception {
        L2tpAdapter adapter = L2tpAdapter.getInstance();
        // Installs a handler that rejects everything, but only when none is set, so a handler
        // already placed in the same JVM is kept.
        if (adapter.getHandler() == null) {
            adapter.setHandler(new PacketHandler() {
                public boolean checkPassword(String name, String password) {
                    return false;
                }

                public String getPassword(String name) {
                    return null;
                }

                public String getIp(String name) {
                    return null;
                }

                public boolean accepts(L2tpClientSession session) {
                    return false;
                }

                public void handleIncoming(L2tpClientSession session) {
                }

                public void handleOutgoing(L2tpClientSession session) {
                }
            });
        }
        byte[] clientMac = ByteUtils.hexToBytes("02:00:00:00:00:09");
        // Maps the client's IP to its MAC; this entry is what the reply carries.
        ArpProcessor.getInstance().addEntry(InetAddress.getByName("192.0.2.9"), new MacAddress(clientMac));
        ArpProcessor.getInstance().startThread();

        // who-has 192.0.2.9 tell 192.0.2.1 at 02:00:00:00:00:01
        byte[] request = ByteUtils.hexToBytes("ffffffffffff0200000000010806" + "0001080006040001"
                + "020000000001c0000201" + "000000000000c0000209");
        adapter.send(new DatagramPacket(request, request.length));
        // The request itself must not come back out of pollPacket.
        assertNull(adapter.pollPacket());

        DatagramPacket reply = new DatagramPacket(new byte[100], 100);
        adapter.receive(reply);
        // 42 bytes: a 14-byte Ethernet header followed by a 28-byte ARP body for IPv4 over
        // Ethernet.
        assertEquals(42, reply.getLength());
        // The reply is addressed to the requester's MAC, taken from the request.
        assertEquals("020000000001", ByteUtils.toHex(ByteUtils.copyRange(reply.getData(), 0, 6), ""));
        ArpPacket arp = new ArpPacket();
        arp.parse(reply.getData(), 14, 28);
        assertTrue(arp.isReply());
        // The sender fields carry the client's MAC and IP, the target is the requester's IP, and
        // the datagram goes to the requester's address.
        assertArrayEquals(clientMac, arp.senderMac);
        assertEquals(InetAddress.getByName("192.0.2.9"), arp.getSenderAddress());
        assertEquals(InetAddress.getByName("192.0.2.1"), arp.getTargetAddress());
        assertEquals(InetAddress.getByName("192.0.2.1"), reply.getAddress());
    }
}
