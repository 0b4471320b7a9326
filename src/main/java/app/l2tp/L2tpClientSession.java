/*
 * Tracks one L2TP tunnel and session per client (tunnel and session ids, Ns/Nr sequence counters,
 * addresses and heartbeat time) along with a static registry of live sessions. The static methods
 * find, register and close sessions under the class lock, and closeClient marks a session expired
 * before removing it from the security associations, the registry and the ARP table and handing it
 * to the adapter's handler. A background ExpiryMonitor, started through startMonitor, wakes about
 * every five seconds to echo quiet clients and disconnect those silent for two minutes.
 */
package app.l2tp;

import app.settings.SettingStore;

import app.logging.LogConfig;

import shell.CommandRunner;

import app.peer.MacAddress;

import app.nat.L2tpNatServer;

import app.clock.TimeTicker;

import app.ike.SecurityAssociation;

import net.milenex.ArpProcessor;

import net.milenex.L2tpAdapter;

import app.net3.NetUtils;

import com.elviro.common.CommonUtils;
import com.elviro.common.NetworkSettings;
import com.elviro.common.OsDetector;
import com.elviro.common.ByteUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public final class L2tpClientSession {

    private static Logger log = LogConfig.getLogger(L2tpClientSession.class);

    private InetAddress publicAddress;
    private InetAddress virtualAddress;
    private int port;

    private short localTunnelId;
    private short remoteTunnelId;

    /**
     * Next Ns values for control and data messages, and the last Nr; nextNsControl and nextNsData
     * return the current value and then advance it.
     */
    private int nsControl;
    private int nr;
    private int nsData;

    private short localSessionId;
    private short remoteSessionId;

    private int nextConfigId;

    private boolean active = false;

    private String clientName = "";

    private MacAddress virtualMac;

    private SecurityAssociation tunnel;

    /**
     * In milliseconds: a client is dropped after 120 s without a heartbeat and echoed after 30 s.
     */
    private static long heartbeatTimeout = 120000L;
    private static long echoInterval = 30000L;

    private long lastHeartbeat;

    private long connectTime = System.currentTimeMillis();

    /**
     * Shared with ExpiryMonitor: the thread sets it true when it starts, and stopMonitor clears
     * it, which makes the thread return within about one second.
     */
    private static boolean monitorRunning = false;

    private boolean expired = false;

    private byte[] pendingData = null;

    /**
     * This class only exposes this list through its getter and never reads or changes it itself.
     */
    private List<Short> pendingControlIds = new LinkedList<Short>();

    /**
     * Registry of live sessions, read and changed by the static synchronized methods under the
     * class lock; the monitor copies it under the same lock.
     */
    private static List<L2tpClientSession> clients = new ArrayList<L2tpClientSession>();

    public static void startMonitor() {
        if (!monitorRunning)
            new ExpiryMonitor().start();
    }

    public static void stopMonitor() {
        monitorRunning = false;
    }

    /**
     * Counters start at 0 and configuration ids at 1; the initial heartbeat stamps the current
     * cached time, so a new session is not treated as timed out on the first monitor pass.
     */
    public L2tpClientSession(InetAddress publicAddress, int port, short localTunnelId,
            short remoteTunnelId) {
        this.publicAddress = publicAddress;
        this.port = port;
        this.localTunnelId = localTunnelId;
        this.remoteTunnelId = remoteTunnelId;
        nsControl = 0;
        nr = 0;
        nsData = 0;
        localSessionId = 0;
        remoteSessionId = 0;
        nextConfigId = 1;
        heartbeat();
    }

    /**
     * This and the other finders scan the registry linearly and return the first match or null.
     */
    public synchronized static L2tpClientSession findByLocalTunnelId(short localTunnelId) {
        for (L2tpClientSession info : (List<L2tpClientSession>) (List) clients) {
            if (info.getLocalTunnelId() == localTunnelId) {
                return info;
            }
        }
        return null;
    }

    public synchronized static L2tpClientSession findByTunnel(SecurityAssociation
            tunnel) {
        for (L2tpClientSession info : (List<L2tpClientSession>) (List) clients) {
            if (tunnel.equals(info.getTunnel()))
                return info;
        }

        return null;
    }

    /**
     * Compares raw address bytes, so a 4-byte IPv4 array never matches an IPv6 address; sessions
     * without a virtual address are skipped.
     */
    public synchronized static L2tpClientSession findByAddress(byte[] addressBytes) {
        for (L2tpClientSession info : (List<L2tpClientSession>) (List) clients) {
            InetAddress address = info.getVirtualAddress();
            if (address != null && ByteUtils.arrayEquals(address.getAddress(), addressBytes)) {
                return info;
            }
        }
        return null;
    }

    public synchronized static L2tpClientSession findByName(String name) {
        for (L2tpClientSession info : (List<L2tpClientSession>) (List) clients) {
            if (name.equals(info.getClientName())) {
                return info;
            }
        }
        return null;
    }

    public synchronized static void register(L2tpClientSession client) {
        ((List) clients).add(client);
        if (log.isDebugEnabled()) {
            log.info("add client l2tp context from client " + client.getPublicAddress() +
                    ".Current size: " + clients
                    .size());
        }
    }

    public synchronized static void disconnect(L2tpClientSession client) {
        closeClient(client, false);
    }

    /**
     * Runs its teardown at most once per session: the expired flag is set before any teardown, so
     * repeated or overlapping calls return early. With byheartbeat set, a session whose heartbeat
     * is under 4 s old is kept. Teardown removes the session from the security associations, from
     * the registry (where removal matches by local tunnel id through equals) and from the ARP
     * table, then passes it to the adapter handler.
     */
    public synchronized static void closeClient(L2tpClientSession client, boolean
            byheartbeat) {
        if (client == null)
            return;
        if (client.isExpired())
            return;

        if (byheartbeat && TimeTicker.getCachedTime() - client.getLastHeartbeat() <
                4000L) {
            return;
        }

        client.setExpired(true);

        log.info("Close L2TP Tunnel for client:" + client.getClientName() +
                " virtual ip :" + client.getVirtualAddress() + " public ip:" + client
                .getPublicAddress());

        SecurityAssociation.removeSession(client.getTunnel());
        clients.remove(client);

        ArpProcessor.getInstance().removeEntry(client.getVirtualAddress());

        L2tpAdapter.getInstance().getHandler().handleIncoming(client);

    }

    /**
     * Iterates over a copy because disconnect removes each session from clients, which would break
     * iteration over the live list; the class lock is reentrant, so the nested synchronized call
     * does not block.
     */
    public synchronized static void closeAll() {
        List<L2tpClientSession> clientList = new ArrayList<L2tpClientSession>();

        for (L2tpClientSession client : (List<L2tpClientSession>) (List) clients) {
            clientList.add(client);
        }

        for (L2tpClientSession client : clientList) {
            L2tpClientSession.disconnect(client);
        }
    }

    /**
     * Reads the list without taking the class lock.
     */
    public static boolean hasNoClients() {
        return clients.isEmpty();
    }

    public void heartbeat() {
        if (log.isDebugEnabled()) {
            log.info("Do heartbeat for client:" + clientName + "/" +
                    publicAddress);
        }
        lastHeartbeat = TimeTicker.getCachedTime();
    }

    /**
     * Example: with a heartbeat at 10000 ms, the session counts as timed out once the cached time
     * passes 130000 ms.
     */
    public boolean isTimedOut() {
        if (TimeTicker.getCachedTime() - lastHeartbeat > heartbeatTimeout)
            return true;
        return false;
    }

    /**
     * Stays true from 30 s after the last heartbeat until heartbeat is called again, so the
     * monitor sends an echo on each pass, about every 5 s, until then or until the 120 s timeout
     * takes precedence.
     */
    public boolean needsEcho() {
        if (TimeTicker.getCachedTime() - lastHeartbeat > echoInterval)
            return true;
        return false;
    }

    /**
     * Identity is the local tunnel id alone, which clients.remove relies on to find the session.
     */
    @Override
    public boolean equals(Object other0) {
        L2tpClientSession other = (L2tpClientSession) other0;

        if (this.getLocalTunnelId() == other.getLocalTunnelId())
            return true;
        return false;
    }

    /**
     * Port 0 means no port was given; 1701 is the standard L2TP port.
     */
    public int getPortOrDefault() {
        if (port == 0)
            return 1701;
        return port;
    }

    public InetAddress getPublicAddress() {
        return publicAddress;
    }

    public short getLocalTunnelId() {
        return localTunnelId;
    }

    public int getRemoteTunnelId() {
        return remoteTunnelId;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        if (nr >= 65535) {
            this.nr = 0;
        }
        this.nr = nr;
    }

    /**
     * Returns the current value and advances it; once the value reaches 65535 it returns 1 and
     * continues from 2, so data numbering restarts at 1 after the wrap. Example: nsData 65535
     * returns 1 and leaves 2.
     */
    public int nextNsData() {
        int ns = nsData++;
        if (ns >= 65535) {
            ns = 1;
            nsData = 2;
        }
        return ns;
    }

    /**
     * Same pattern for control messages, but the wrap returns 0 and continues from 1.
     */
    public int nextNsControl() {
        int ns = nsControl++;
        if (ns >= 65535) {
            ns = 0;
            nsControl = 1;
        }
        return ns;
    }

    public int getNsControl() {
        return nsControl;
    }

    public short getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(short localSessionId) {
        this.localSessionId = localSessionId;
    }

    public short getRemoteSessionId() {
        return remoteSessionId;
    }

    public void setRemoteSessionId(short remoteSessionId) {
        this.remoteSessionId = remoteSessionId;
    }

    /**
     * The first call returns 1, then 2, 3 and so on.
     */
    public int nextConfigurationId() {
        return nextConfigId++;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n");
        buffer.append("client data:");
        buffer.append("\n");
        buffer.append("Local tunnel id:" + localTunnelId);
        buffer.append("\n");
        buffer.append("Remote tunnel id:" + remoteTunnelId);
        buffer.append("\n");
        buffer.append("Local session id:" + localSessionId);
        buffer.append("\n");
        buffer.append("Remote session id:" + remoteSessionId);
        buffer.append("\n");
        buffer.append("Ns control:" + nsControl);
        buffer.append("\n");
        buffer.append("Ns data:" + nsData);
        buffer.append("\n");
        buffer.append("Nr:" + nr);
        buffer.append("\n");
        buffer.append("Public Address:" + publicAddress);
        buffer.append("\n");
        buffer.append("Virtual Address:" + this.virtualAddress);
        buffer.append("\n");
        buffer.append("Port:" + this.port);
        buffer.append("\n");
        buffer.append("Next Configuration Identifier:" + this.nextConfigId);
        buffer.append("\n");

        return buffer.toString();
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Built on first call and then cached. The MAC is stored in mac_cache.properties under the
     * client name plus ".mac", so the same client name gets the same address across sessions; a
     * random prefixed MAC is generated and saved when none is stored. The virtual address should
     * be set before the first call, since it is pinged in debug mode on macOS and handed to the
     * NAT server otherwise.
     */
    public MacAddress getVirtualMac() {
        if (virtualMac == null) {
            String key = clientName + ".mac";
            SettingStore dao = SettingStore.getInstance("mac_cache.properties");
            String mac = dao.getString(key);
            if (mac == null) {
                mac = NetUtils.randomMacWithPrefix();

                dao.setString(key, mac);
            }
            if (log.isDebugEnabled()) {
                log.debug("The virtual MAC address for L2TP client(" + clientName + ") :" + mac);
            }
            virtualMac = MacAddress.parse(mac);

            if (NetworkSettings.isDebugMode()) {
                if (OsDetector.isMac()) {
                    CommandRunner.run(false,"ping -c 1 " +
                            getVirtualAddress().getHostAddress());
                }
            } else {
                L2tpNatServer.getInstance().setIMac(org.pcap4j.util.MacAddress.getByAddress(virtualMac.getBytes()));
                L2tpNatServer.getInstance().setIAddress(virtualAddress);
            }

        }
        return virtualMac;
    }

    public void setVirtualMac(MacAddress virtualMac) {
        this.virtualMac = virtualMac;
    }

    public InetAddress getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(InetAddress virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public SecurityAssociation getTunnel() {
        return tunnel;
    }

    /**
     * Rebinds only when the association differs, and passes this session to the association's
     * setHandle; findByTunnel later matches on the association through equals.
     */
    public void setTunnel(SecurityAssociation tunnel) {
        if (this.tunnel == null || !this.tunnel.equals(tunnel)) {
            this.tunnel = tunnel;
            this.tunnel.setHandle(this);
        }
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public long getLastHeartbeat() {
        return lastHeartbeat;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public byte[] getPendingData() {
        return pendingData;
    }

    public void setPendingData(byte[] pendingData) {
        this.pendingData = pendingData;
    }

    public List<Short> getPendingControlIds() {
        return pendingControlIds;
    }

    /**
     * Loops until monitorRunning is cleared, checking the flag after each of five one-second
     * sleeps, then scans a snapshot of clients taken under the class lock. Timed-out sessions are
     * gathered and disconnected after the scan; others past the echo interval get an LCP configure
     * request followed by removeContext. Any exception is logged and the loop continues.
     */
    private static class ExpiryMonitor extends Thread {

        @Override
        public void run() {
            monitorRunning = true;
            while (true) {
                try {
                    for (int i = 0; i < 5; ++i) {
                        CommonUtils.sleep(1000L);
                        if (!monitorRunning)
                            return;
                    }

                    // Expired clients are collected and disconnected after the scan, because
                    // disconnect removes from the client list.
                    List<L2tpClientSession> expiredList = new ArrayList<L2tpClientSession>();
                    List<L2tpClientSession> snapshot;
                    synchronized (L2tpClientSession.class) {
                        snapshot = new ArrayList<L2tpClientSession>(clients);
                    }
                    for (L2tpClientSession client : snapshot) {
                        if (client.isTimedOut()) {
                            log.info("Client context expired:" + client
                                    .getPublicAddress());
                            expiredList.add(client);
                        } else if (client.needsEcho()) {
                        	if (log.isDebugEnabled()) {
                        		log.debug("Send echo request:" + client.getPublicAddress());
                        	}
                            L2tpServer.getInstance().sendLcpConfigRequest(client);                          
                            L2tpServer.getInstance().removeContext(client);
                        }
                    }
                    for (L2tpClientSession exp : expiredList) {
                        disconnect(exp);
                    }
                    expiredList.clear();
                } catch (Exception e) {
                    log.warn(e, e);
                }
            }

        }

    }
}
