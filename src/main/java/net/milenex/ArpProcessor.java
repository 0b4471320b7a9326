/*
 * Runs a single background thread that takes parsed ARP packets from a bounded queue and answers
 * or learns from them, using a shared table that maps IP addresses to MAC addresses.
 * L2tpAdapter.pollPacket fills the queue. A request whose target IP is in the table gets a reply
 * with operation 2 and sender and target swapped, which is sent to port 1701 through
 * L2tpAdapter.enqueueInbound. A reply adds its sender to the table if the IP is not yet known.
 * Other code fills the table through addEntry, and startThread must be called before anything in
 * the queue is handled.
 */
package net.milenex;

import app.logging.LogConfig;

import com.elviro.common.NetworkSettings;
import com.elviro.common.OsDetector;
import com.elviro.common.ByteUtils;

import app.peer.MacAddress;
import app.clock.TimeTicker;
import app.net3.PacketQueue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ARP请求处理器. 此类监视ARP队列,处理接收到的ARP包.
 * 
 */
public class ArpProcessor extends Thread {
    private static Logger log = LogConfig.getLogger(ArpProcessor.class);

    /**
     * arpQueue是全部被接收到的ARP请求. 此类单独开启一个线程用于专门处理ARP请求.
     */
    private PacketQueue arpQueue = new PacketQueue(100);

    /**
     * 目前本机的ARP信息
     */
    private Map<InetAddress, MacAddress> arpTable = Collections
            .synchronizedMap(new HashMap<InetAddress, MacAddress>());

    private boolean running = true;

    /**
     * Created eagerly when the class loads, but its thread does not run until startThread is
     * called.
     */
    private static ArpProcessor instance = new ArpProcessor();

    public static ArpProcessor getInstance() {
        return instance;
    }

    /**
     * 构造一个ARPProcessor. 私有的不可调用的, ARPProcessor是唯一的
     */
    private ArpProcessor() {
    }

    /**
     * 启动ArpProcessor监视ARP队列
     */
    public void startThread() {
        // Thread.start may be called only once per object, so calling it again, or after shutdown,
        // throws IllegalThreadStateException.
        this.start();
    }

    @Override
    public void run() {
        while (running) {
            // poll returns null when the queue is empty, and the loop then waits up to 1000 ms.
            // Because of that timeout, a change to running is noticed within about a second even
            // if nothing wakes the thread.
            ArpPacket arpPacket = (ArpPacket) arpQueue.poll();
            if (arpPacket == null) {
                this.arpQueue.waitFor(1000L);
                continue;
            }
            if (arpPacket.isRequest()) {
                this.replyArp(arpPacket);
            }
            else if (arpPacket.isReply()) {
                this.learnArp(arpPacket);
            }
            /* OTHER */
            else {
                log.warn("Can't support this ARP operation:" + arpPacket);//$NON-NLS-1$
            }
        }
    }

    /**
     * ARP处理器停止掉
     */
    public void shutdown() {
        // Wakes a thread blocked in waitFor so the loop re-tests running instead of sleeping out
        // the timeout.
        arpQueue.wakeOne();
        running = false;
    }

    /**
     * 逐个增加arp信息到arpTable中
     */
    public void addEntry(InetAddress ip, MacAddress arpinfo) {
        ((Map) arpTable).put(ip, arpinfo);
    }

    public boolean hasEntry(InetAddress ip) {
        return arpTable.containsKey(ip);
    }
    
    public MacAddress removeEntry(InetAddress ip) {
    	return (MacAddress) arpTable.remove(ip);
    }

    /**
     * 回应ARP请求
     */
    private void replyArp(ArpPacket arpPacket) {
        if (arpPacket == null) {
            return;
        }
        try {
            // Runs before the table lookup, so a request can update the local MAC even when no
            // reply is produced.
            updateLocalMac(arpPacket);
            InetAddress targetIp = InetAddress.getByAddress(arpPacket.targetIp);
            // Only IPs already in the table get a reply. Requests for unknown IPs are dropped
            // without logging.
            MacAddress entry = (MacAddress) arpTable.get(targetIp);
            if (entry != null) {
                // Works on a clone, so the packet taken from the queue is never changed.
                ArpPacket replyArp = (ArpPacket) arpPacket.clone();
                // 修改ARP操作标识, replayArp
                replyArp.operation = 2;
                // 将目标ARP地址设置为ARP现在的ARP地址
                replyArp.targetMac = entry.getBytes();
                // 将目标地址更换成源地址
                replyArp.swapSenderAndTarget();
                replyArp.getTargetAddress();

                // 生成DatagramPacket,并加入队列
                byte[] replyData = replyArp.toBytes();

				// 将应答包加入到处理队列
                DatagramPacket packet = new DatagramPacket(replyData, 0,
                        replyData.length);
                // 设定发送地址, 1701为L2TP端口
                packet.setPort(1701);
                // After the swap the target address is the original requester, so the reply goes
                // back to it.
                packet.setAddress(replyArp.getTargetAddress());

                // A null session skips the handler's accepts check. The packet is still discarded
                // if no handler has been set.
                L2tpAdapter.getInstance().enqueueInbound(null, packet);
                
                if (log.isDebugEnabled()) {
					log.debug("Send ARP reply to VPN-X");
				}

                // 监听到其他主机的ARP请求数据,添到ARP表中
				InetAddress sourceIp = InetAddress.getByAddress(replyArp.targetIp);
				// After the swap, targetIp and targetMac hold the requester's values. They are
				// stored only if that IP is absent, so an existing entry is never overwritten.
				if (arpTable.get(sourceIp) == null) {
					((Map) arpTable).put(sourceIp, new MacAddress(
							replyArp.targetMac, TimeTicker.getCachedTime()));
				}
            }
        } catch (Exception e) {
            // Any failure is logged and the loop carries on with the next packet.
            log.error(e, e);
        }
    }

    /**
     * 学习局域网中其它主机(节点)发来的ARP信息
     */
    private void learnArp(ArpPacket arpPacket) {
        if (arpPacket == null) {
            return;
        }
        try {
            /**
             * 监听到其他主机的ARP数据,添到ARP表中.
             */
            InetAddress sourceIp = InetAddress.getByAddress(arpPacket.senderIp);
            // The first MAC seen for an IP is kept. Later replies with a different MAC do not
            // replace it.
            if (arpTable.get(sourceIp) == null) {
                ((Map) arpTable).put(sourceIp, new MacAddress(
                        arpPacket.senderMac, TimeTicker.getCachedTime()));
            }
        } catch (UnknownHostException e) {
            log.error(e, e);
        }
    }

    /**
     * 修改本地Mac地址
     */
    private void updateLocalMac(ArpPacket arpPacket) {
        // The local MAC is updated only when OsDetector reports a Mac platform.
        if (OsDetector.isMac()) {
            InetAddress localIp = arpPacket.getSenderAddress();
            if (localIp == null) {
                return;
            }

            // Only a packet whose sender is this host's own local address can change the stored
            // MAC.
            if (localIp.equals(NetworkSettings.getInstance().getLocalAddress())) {
                byte[] macBytes = arpPacket.senderMac;
                // An all-zero sender MAC is ignored.
                if (ByteUtils.isZero(macBytes)) {
                    return;
                }

                if (NetworkSettings.getInstance().getMac().getBytes().equals(macBytes)) {
                    return;
                }

                NetworkSettings.getInstance().setMacBytes(macBytes);
                log.info("Modify local mac address:" + NetworkSettings.getInstance().getMac());//$NON-NLS-1$
            }

        }
    }

    /**
     * Returns the Entry
     */
    public MacAddress getEntry(InetAddress ip) {
        // Returns null when the IP has no entry.
        return (MacAddress) arpTable.get(ip);
    }

    public void reset() {
    }

    /**
     * Producers add packets with addAndNotify, which wakes the waiting run loop.
     */
    public PacketQueue getArpQueue() {
        return arpQueue;
    }

}
