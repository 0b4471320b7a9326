/*
 * Receives UDP datagrams by capturing them from a network interface with pcap4j rather than
 * through a socket. The constructor starts a NicWaiter thread that finds the interface owning
 * nicAddress, opens a live capture and hands each captured packet to PacketFilter. PacketFilter
 * queues those packets addressed to nicAddress and localPort, and receive drains that queue into
 * DatagramPackets. Sending is not supported, and close and connect stop capture.
 */
package vpn.esp;

import com.elviro.common.CommonUtils;
import com.elviro.common.NetworkSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import app.logging.LogConfig;
import app.net3.BlockingPacketQueue;
import app.net3.DatagramTransport;

import org.apache.log4j.Logger;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;

public class PcapEspSocket implements DatagramTransport {

    private static Logger log = LogConfig.getLogger(PcapEspSocket.class);

    /**
     * Static, so each constructor call overwrites the address used by every instance's interface
     * lookup and filter.
     */
    private static InetAddress nicAddress = null;

    private int localPort = 0;

    private PcapNetworkInterface nic = null;

    private PcapHandle pcapHandle = null;

    private boolean promiscuous = false;

    private boolean useDefaultAddress = false;

    private boolean running = true;

    protected BlockingPacketQueue receiveQueue = new BlockingPacketQueue(1000, "PCAP UDP ESP receive queue");

    public PcapEspSocket(String remoteAddress, int localPort) throws UnknownHostException {
        this(InetAddress.getByName(remoteAddress), localPort, false, false);
    }

    public PcapEspSocket(String remoteAddress, int localPort, boolean promiscuous) throws UnknownHostException {
        this(InetAddress.getByName(remoteAddress), localPort, promiscuous, false);
    }

    public PcapEspSocket(InetAddress remoteAddress, int localPort) {
        this(remoteAddress, localPort, false, false);
    }

    public PcapEspSocket(InetAddress remoteAddress, int localPort, boolean promiscuous, boolean useDefaultAddress) {
        this.localPort = localPort;
        // The supplied address is used as the local interface address to capture on and as the
        // required destination of received packets.
        nicAddress = remoteAddress;

        this.promiscuous = promiscuous;
        this.useDefaultAddress = useDefaultAddress;

        try {
            new NicWaiter().start();
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    private void findNic() throws Exception {
        List<PcapNetworkInterface> nics = null;
        try {
            // If device listing fails, the error is only logged and nics stays null, so the loop
            // below throws and NicWaiter retries later.
            nics = Pcaps.findAllDevs();
        } catch (PcapNativeException e) {
            log.error(e, e);
        }

        if (useDefaultAddress) {
            nicAddress = NetworkSettings.getInstance().getRemoteAddress();
        }

        if (log.isDebugEnabled()) {
            log.debug("Find NIC for address: " + nicAddress);
        }

        // When several interfaces carry the address, the last match wins. With no match, nic stays
        // null and openLive throws, which also sends NicWaiter into its retry delay.
        for (PcapNetworkInterface nicI : nics) {
            for (PcapAddress address : nicI.getAddresses()) {
                if (address.getAddress().equals(nicAddress)) {
                    nic = nicI;
                }
            }
        }

        if (nic != null) {
            log.info("L2TP(IPsec) service is on NIC: " + nicAddress);
        }

        // The snapshot length is 1600 bytes and the read timeout 1 ms. The handle is opened
        // non-promiscuous regardless of the promiscuous field, which only changes filtering in
        // PacketFilter.
        pcapHandle = nic.openLive(1600, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 1);
    }

    private class NicWaiter extends Thread {

        @Override
        public void run() {
            // Any failure in finding the interface, opening the handle or running the capture loop
            // is logged and retried after ten seconds, for as long as running stays true.
            while (running) {
                try {
                    findNic();
                    pcapHandle.loop(0, new PacketFilter());
                } catch (Exception e) {
                    log.info("Wait for NIC wakeup: " + nicAddress);
                    CommonUtils.sleep(10000L);
                }
            }
        }
    }

    private class PacketFilter implements PacketListener {

        @Override
        public void gotPacket(Packet packet) {
            try {
                UdpPacket udp = packet.get(UdpPacket.class);
                if (udp == null) {
                    return;
                }
                IpV4Packet ipPacket = packet.get(IpV4Packet.class);
                if (ipPacket == null) {
                    return;
                }

                if (!ipPacket.getHeader().getDstAddr().equals(nicAddress)) {
                    // We only process packets addressed to this address
                    return;
                }

                if (promiscuous) {
                    // In promiscuous mode a datagram must also have a zero UDP checksum to be
                    // accepted.
                    if (udp.getHeader().getChecksum() != 0 || udp.getHeader().getDstPort().valueAsInt() != localPort) {
                        return;
                    }
                } else {
                    if (udp.getHeader().getDstPort().valueAsInt() != localPort) {
                        return;
                    }
                }
                receiveQueue.offer(packet);
            } catch (Exception e) {
                log.error(e, e);
            }
        }

    }

    @Override
    public void receive(DatagramPacket packet) throws IOException {
        // The queued object is a full pcap4j Packet whose IPv4 and UDP layers PacketFilter has
        // already checked for presence.
        Packet result = (Packet) receiveQueue.take();

        IpV4Packet ipPacket = result.get(IpV4Packet.class);
        UdpPacket udpPacket = result.get(UdpPacket.class);

        packet.setAddress(ipPacket.getHeader().getSrcAddr());
        packet.setPort(udpPacket.getHeader().getSrcPort().valueAsInt());

        if (udpPacket.getPayload() == null) {
            packet.setLength(0);
        } else {
            // setData replaces the caller's buffer with the UDP payload bytes, with offset 0 and
            // length equal to the payload size, so the original buffer is not filled.
            packet.setData(udpPacket.getPayload().getRawData());
        }
    }

    @Override
    public void send(DatagramPacket packet) throws IOException {
        // The packet is not sent; the call only logs an error.
        log.error("Don't use this method to send packet.");
    }

    @Override
    public void close() {
        running = false;
        if (pcapHandle != null) {
            pcapHandle.close();
        }
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public void connect(InetAddress ia, int i) throws IOException {
        // The arguments are ignored: capture is stopped and queued packets are discarded. Because
        // running is now false, the capture thread does not reopen the interface.
        close();
        receiveQueue.clear();
    }

}
