/*
 * Acts as a DatagramTransport that moves datagrams between the L2TP side and the VPN-X side
 * through two bounded blocking queues. send places frames in outQueue, and pollPacket takes them
 * out again. Frames carrying ARP are handed to ArpProcessor as parsed packets, and all other
 * frames are returned to the caller. enqueueInbound fills inQueue, and receive drains it into the
 * caller's packet. Inbound traffic is accepted only after setHandler has installed a handler.
 */
package net.milenex;

import app.logging.LogConfig;

import app.l2tp.L2tpClientSession;

import app.net3.BlockingPacketQueue;
import app.net3.DatagramTransport;
import app.net3.NetUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * 为 L2TP 和 Vpnx 直接传递数据提供服务.
 * 
 * 实现 DatagramTransport
 */
public class L2tpAdapter implements DatagramTransport {
    private static Logger log = LogConfig.getLogger(L2tpAdapter.class);

    private static L2tpAdapter instance = new L2tpAdapter();

    public static L2tpAdapter getInstance() {
        return instance;
    }

    /**
     * L2tpAdapter的本地Port
     */
    private int localPort = 0;

    /**
     * 等待receive取出的Packet在此排队, 1000是入队的极限
     */
    private BlockingPacketQueue inQueue = new BlockingPacketQueue(
            1000, "L2TP <--> VPN-X In Queue");//$NON-NLS-1$

    /**
     * send发出的Packet在此排队, 1000是入队的极限
     */
    private BlockingPacketQueue outQueue = new BlockingPacketQueue(
            1000, "L2TP <--> VPN-X Out Queue");//$NON-NLS-1$

    /**
     * While this is null, enqueueInbound discards every packet it is given.
     */
    private PacketHandler handler = null;

    /**
     * 构造一个L2tpAdapter, 这个构造函数是不可访问的, 如想得到其实例只有通过getInstance来得到
     */
    private L2tpAdapter() {
    }

    /**
     * 入队方向. Packet放在inQueue中等待L2TP的处理
     */
    public void enqueueInbound(L2tpClientSession session, DatagramPacket packet) {
        if (handler == null) {
            return;
        }
        // A null session bypasses accepts. ArpProcessor relies on this when it queues its replies.
        if (session == null || handler.accepts(session)) {
            if (packet == null) {
                return;
            }
            inQueue.offer(packet);
        }
    }

    /**
     * 出队方向. 从outQueue中取出Packet, ARP包交给ArpProcessor处理并返回null.
     */
    public DatagramPacket pollPacket() {
        // Blocks until send has queued a frame.
        DatagramPacket packet = (DatagramPacket) outQueue.take();
        if (NetUtils.isArpPacket(packet.getData(), packet.getOffset(), packet.getLength())) {
            if (log.isDebugEnabled()) {
                log.debug("L2TP got ARP request from VPN-X");
            }
            // 跳过14字节的以太网头, ARP报文长28字节
            if (packet.getLength() < 14 + 28) {
                log.warn("ARP packet too short: " + packet.getLength());
                return null;
            }
            // Reads the 28 ARP bytes that start right after the Ethernet header. For example, with
            // offset 0 and length 60 it parses bytes 14 to 41, and the trailing padding is
            // ignored.
            ArpPacket apacket = new ArpPacket();
            apacket.parse(packet.getData(), packet.getOffset() + 14, 28);
            ArpProcessor.getInstance().getArpQueue().addAndNotify(apacket);
            // A null return means the frame was consumed here, so callers must check for null
            // before using the result.
            return null;
        }
        return packet;
    }

    @Override
    public void receive(DatagramPacket packet) throws IOException {
        // Blocks until enqueueInbound has queued a packet.
        DatagramPacket packet2 = (DatagramPacket) inQueue.take();
        if (packet == null) {
            log.warn("Receive inputed packet is null.");
        }
        if (packet2 == null) {
            log.warn("Got null from L2TP<-->VPN-X adapter queue.");
        }
        // packet是调用方传入的packet, packet2是从队列取出的packet
        // 把packet2的地址和数据复制到packet中
        packet.setSocketAddress(packet2.getSocketAddress());
        // Copies packet2.getLength() bytes to the caller's buffer at its offset. The caller's
        // buffer needs that much room past its offset, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(packet2.getData(), packet2.getOffset(), packet.getData(), packet
                .getOffset(), packet2.getLength());
        packet.setLength(packet2.getLength());
    }

    @Override
    public void send(DatagramPacket dpacket) throws IOException {
        outQueue.offer(dpacket);
    }

    @Override
    public void close() {
    }

    @Override
    public int getLocalPort() {
        // Always 0, because no code in this class assigns localPort.
        return localPort;
    }

    @Override
    public void connect(InetAddress address, int port) throws IOException {
    }

    public PacketHandler getHandler() {
        return handler;
    }

    public void setHandler(PacketHandler handler) {
        this.handler = handler;
    }

}
