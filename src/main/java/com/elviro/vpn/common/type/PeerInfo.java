/*
 * Keeps a process-wide registry of peer records, one object per machine the VPN knows about, each
 * holding that peer's addresses, ports, transports, settings, counters and status. The private
 * constructor adds every new object to a shared synchronized list. Lookups by MAC, name or address
 * scan that list, and getOrCreateByMac creates a record when a MAC is not found. One local peer,
 * marked by the broadcast MAC, is cached in static fields and looked up again when flagged stale.
 * Removal goes through releasePeer, which deactivates the peer, informs the session and cluster
 * layers, frees its transports and L2TP session, drops it from the MAC table and the list, and can
 * post an event.
 */
package com.elviro.vpn.common.type;

import nat.NatOaPayload;

import app.logging.LogConfig;

import app.peer.MacPeerTable;

import app.cluster.ClusterNode;

import com.elviro.common.ByteUtils;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.ProtocolConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.jalrero.JalreroAddressResolver;

import net.ArpPacket;
import net.UdpServerTransport;
import app.net3.DatagramTransport;
import app.net3.NetUtils;

import session.PeerSessionControl;

import app.clock.TimeTicker;

import app.l2tp.L2tpClientSession;

import org.apache.log4j.Logger;

/**
 * 代表client/server两台机器的信息和状态。
 */
public class PeerInfo {
    private static Logger logger = LogConfig.getLogger(PeerInfo.class);
    
    /**
     * Written only by recountEnabled, so it holds the list size from the last recount rather than
     * the live size.
     */
    private static int peerListSize = 0;  // 内存中peer的数量
    /**
     * Set true when getOrCreateByMac creates a peer and when cleanupResources removes one;
     * recountEnabled clears it after recounting.
     */
    private static boolean countsStale = true;    // 计数需要重新统计
    /**
     * The registry every lookup scans. Single calls are atomic, but looping over it needs the
     * list's own lock, which the lookups take with synchronized (instances); snapshotPeers copies
     * it instead.
     */
    private static List<PeerInfo> instances = Collections.synchronizedList(new ArrayList<PeerInfo>());
    
    /**
     * releasePeer sets this false before cleanup; snapshotPeers reads it to decide whether the
     * cached local peer must be re-added.
     */
    private boolean active = false;            // 是否有效(非待删除)
    private boolean keepAlive = true;         // 是否保持
    private boolean ready = false;              // 表示该peer就绪
    private int retries = 0;                           // 连接尝试的次数
    private boolean locked = false;             // 是否已经锁定
    private boolean local = false;                // 是否是本地peer
	protected boolean tunnelUp = false;    // tunnel是否启动成功
    private String nicName = "vpnx_nic";                  // 隧道所在的网卡名

    private String userName = "";            // 这个peer的用户名
    private transient String extraInfo = "";            // 额外信息
    private boolean autoAddress = false;            // 是否自动获取ip
    /**
     * isClient tests for 1 and isServer for 0; describe prints any value other than 0 as Client.
     */
    private int mode = 1;            // 0为server，1为client
    private int weight = 1;         // peer的权重
    private int localPort = 0;        // 本地绑定到那个端口
    private int mtu = 0;        // 建议的mtu大小
    /**
     * setState treats 1 as connected, which resets failureCount, and -1 as a failure, which
     * increments it.
     */
    private int state = 0;            // 连接通道的状态
    private int failureCount = 0;            // 连接尝试失败的次数
    private String serverAddress = "127.0.0.1";    // 连接地址
    private String password = null;            // vpn登录密码
    private int vpnPort = 0;        // VPN登录端口
    private String vpnAddress = "";    // peer的VPN地址
    private String protocol = "udp";            // 通讯协议（udp、tcp、l2tp）
    /**
     * For a non-local client peer a null value here makes getConnection return the local peer's
     * transport instead.
     */
    private DatagramTransport connection = null;            // peer的通道
    /**
     * In one-UDP mode this is shared, so cleanupResources and resetFields only drop or keep the
     * reference and do not unregister it.
     */
    private DatagramTransport clientSession = null;   // 客户端会话通道
    private String hostName = null;            // 主机名，解析后得到gatewayAddress
    private int timeout = 0;        // VPN连接超时
    /**
     * Only setHostName writes this, and it is null whenever the last resolve failed.
     */
    private InetAddress gatewayAddress = null;  // hostName解析出的地址
    private byte[] extraData = null;            // 自定义数据
    /**
     * Both timestamps start from the wall clock; touch and updateCreatedTime later use
     * TimeTicker's cached time.
     */
    private long createdTime = System.currentTimeMillis();          // 登记时间
    private long lastActiveTime = System.currentTimeMillis();      // 最后有数据交互的时间
    private long bytes = 0;            // vpn流量统计
    private String remoteHost = null;            // 远程peer的地址（host）
    private InetAddress remoteAddress = null;        // remoteHost解析出的地址
    private int remotePort = 0;        // 远程peer的端口
    private String tag = null;            // 标签
    private InetAddress replyAddress = null;           // 回复地址，为空时使用remoteAddress
    /**
     * A value of zero keeps the peer out of every non-remote findPeer match, because that branch
     * requires a non-zero getWeight.
     */
    private int maxAttempts = 0;                       // peer直连的UDP端口(getWeight)，findPeer中与有效地址一起比较的端口
    private InetAddress boundAddress = null;      // peer绑定的地址
    private String description = null;        //peer的描述性文字，显示给用户
    private int timeoutSeconds = 30;       // 超时秒数；server本地peer上存virtualMetric
    private boolean dirty = false;
    private String authKey = null;
    /**
     * The broadcast MAC in this field is what marks the single local peer; other values act as the
     * peer's key in findByMac.
     */
    private byte[] macAddress = null; //peer的MAC地址，用作唯一标识
    private String netmask = "255.255.255.0"; //peer的子网掩码
    private String interfaceName = "";   //虚拟网卡网络适配器名称
    private String dnsServer = "";   //DNS服务器
    private String dns = "";   //DNS
    private String dnsSuffix = "";   //DNS后缀
    private String domain = "";   //peer的domain
    private boolean enabled = true;     //是否启用
    /**
     * Cached result of recountEnabled, returned unchanged while countsStale is false.
     */
    private static int enabledCount = 0;
    /**
     * Cache for getLocalInfo. It keeps its reference after the peer leaves the list, so the same
     * object can be re-added later.
     */
    private static PeerInfo localInfo = null;
    private static boolean localInfoStale = true; //是否需要重新查找localInfo

    /**
     * @return Returns the macAddress.
     */
    public byte[] getMacAddress() {
        return macAddress;
    }

    /**
     * Hex form of the MAC, used as the key passed to PeerSessionControl and as the second half of
     * toString.
     */
    public String getMacString() {
        return NetUtils.toHexString(this.macAddress);
    }

    /**
     * @param macAddress The macAddress to set.
     */
    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * 内存中peer列表的快照
     */
    public final static PeerInfo[] snapshotPeers() {
    	// The cached local peer may be active but gone from the list; marking the cache stale
    	// makes the next getLocalInfo find it missing and add it back.
    	if( localInfo != null && localInfo.isActive() && !instances.contains(localInfo)) {
    		localInfoStale = true;
    	}
    	
        // toArray on a synchronized list runs under the list lock, so the array can be looped over
        // without the lock while other threads add or remove peers.
        PeerInfo[] snapshot = instances.toArray(new PeerInfo[0]);
        
        if (logger.isDebugEnabled()) {
            // Another thread can change the list between toArray and size, so a mismatch here is
            // only logged.
            if (snapshot.length != instances.size()) {
                logger.error("peerinfo length error!");
            }
            
            for (int i = 0; i < snapshot.length; i++) {
                logger.debug("peer:" + snapshot[i].getDisplayName() + "/" + snapshot[i].getBoundHostAddress());
            }
            logger.debug("peers number:" + snapshot.length);
        }
        
        return snapshot;
    }

    /**
     * 返回内存中的peer列表本身
     */
    public final static List<PeerInfo> getAllPeers() {
        // The live list, not a copy; a caller that loops over it must synchronize on it or use
        // snapshotPeers.
        return instances;
    }
    
    /**
     * getDisplayName never returns null, so a null name matches nothing. An empty name matches
     * the first client peer with no user name.
     */
    public final static PeerInfo findByName(String name) {
        PeerInfo[] peers = snapshotPeers();
        
        for (int i = 0; i < peers.length; i++) {
            PeerInfo temp = peers[i];
            
            // Runs over a snapshot without the lock, so a peer removed meanwhile can still be
            // returned.
            if (temp != null && temp.getDisplayName().equals(name)) {
                return temp;
            }
        }
        
        return null;
    }

    public static final int getEnabledCount() {
        // Recounts only when countsStale is set; otherwise the cached count comes back.
        recountEnabled();
        return enabledCount;
    }

    public static final int recountEnabled() {
        // The lock keeps the count and the size from one consistent pass. Example: three peers,
        // two enabled, gives peerListSize 3 and enabledCount 2.
        synchronized (instances) {
            if(countsStale) {
                int count = 0;
                int start = 0;
                
                int size = instances.size(); 
                
                for (int i = 0; i < size; i++) {
                    PeerInfo peer = instances.get(i);
                    
                    if(peer.isEnabled()) {
                        count++;
                    }
                    
                    start++;
                }

                peerListSize = start;
                enabledCount = count;
                countsStale = false;
                return count;
            } else {
                return enabledCount;
            }
        }
    }
    
    private static final String macListString() {
        // Every non-null peer in the snapshot adds its hex MAC followed by '#', so a non-empty
        // result always ends with '#'.
        StringBuffer macs = new StringBuffer(1600);
        PeerInfo[] peers = snapshotPeers();

        for (int i = 0; i < peers.length; i++) {
            PeerInfo peer = peers[i];
            
            if(peer != null) {
                macs.append(NetUtils.toHexString(peer.getMacAddress())).append('#');
            }
        }
        
        return macs.toString();
    }
    
    /**
     * Splits the hex MACs into '#'-terminated strings of at most 100 entries. Example: 250 peers
     * close batches at indexes 99 and 199 by the modulo test, and the last index 249 closes a
     * third batch of 50, giving three strings. An empty snapshot gives an empty list.
     */
    public static final List<String> getMacBatches() { 
        List<String> batches = new ArrayList<String>();
        StringBuffer macs = new StringBuffer(1320);
        PeerInfo[] peers = snapshotPeers();

        for (int i = 0; i < peers.length; i++) {
            PeerInfo peer = peers[i];
            
            if(peer != null) {
                macs.append(NetUtils.toHexString(peer.getMacAddress())).append('#');
                
                if (i > 0 && (i + 1) % 100 == 0) {
                    batches.add(macs.toString());
                    macs = new StringBuffer(1320);
                } else if (i == peers.length - 1) {
                    batches.add(macs.toString());
                }
            }
        }
        
        return batches;
    }
    
    public static void removeAllPeers() {
        if (logger.isDebugEnabled()) {
            logger.debug("remove all peers in memory");
        }
        
        // Marked stale first so that the next getLocalInfo searches again; since localInfo still
        // holds the old local object, that call re-adds it to the emptied list.
        localInfoStale = true;
        
        PeerInfo[] peers = snapshotPeers();
        
        for (int i = 0; i < peers.length; i++) {
            PeerInfo temp = peers[i];
            
            if (temp != null) {
                // Each release skips its own event but still notifies the cluster; a single
                // summary event follows once the list is cleared.
                PeerInfo.releasePeer(temp, false, true);
            }
        }
        
        instances.clear();
        // Uses the same event codes that releasePeer posts for a single removal.
        EventMessage event = new EventMessage(4, 1,
                "Remove all peer", null);
        EventDispatcher.getInstance().dispatch(event);
    }

    public final static PeerInfo getLocalInfo() {
    	// The fast path reads the static cache without any lock.
    	if( !localInfoStale ) {
    		return localInfo;
    	}
    	
    	PeerInfo temp = null;
    	
    	// Order of preference is a local peer already in the list, then the cached object
    	// re-added, then a new broadcast-MAC peer. The constructor adds the new one to the list
    	// itself, under this same reentrant lock.
    	synchronized (instances) {
            int size = instances.size();
            
            for (int i = 0; i < size; i++) {
                PeerInfo peer = instances.get(i);
                
                if (peer.isLocal()) {
                    temp = peer;
                    break;
                }
            }
            
            if (temp == null) {
                if(localInfo == null) {
                	logger.debug("create new local peer");
                    temp = new PeerInfo(ProtocolConstants.BROADCAST_MAC);
                } else {
                	temp = localInfo;
                	instances.add(localInfo);
                }
            }
            
            localInfo = temp;
            localInfoStale = false;
            return temp;
        }
    }

    /**
     * 按地址和端口查找peer
     *
     */
    public final static PeerInfo findPeer(int port, InetAddress address, boolean remote) {
        PeerInfo temp = null;

        // A null address or a zero port returns null without scanning.
        if (address == null || port == 0) {
            return null;
        }

        try {
            synchronized (instances) {
                int size = instances.size();
                for (int i = 0; i < size; i++) {
                    PeerInfo peer = instances.get(i);
                    if (remote) {
                        if (port == peer.getRemotePort() && address.equals(peer.getRemoteAddress())) {
                            return peer;
                        }
                    } else {
                        if (peer.getWeight() != 0 && address.equals(peer.getEffectiveAddress())
                                && port == peer.getWeight() && address.equals(peer
                                        .getEffectiveAddress())) {
                            return peer;
                        }
                    }
                }
            }
        } catch(Throwable t) {}

        return temp;
    }


    /**
     * 使用mac查找客户端
     *
     */
    public final static PeerInfo findByMac(byte[] mac) {
        if (mac == null) {
            logger.fatal("The mac Address is null");
            return null;
        }

        // The broadcast MAC is answered by getLocalInfo, which can create the local peer as a side
        // effect.
        if(ByteUtils.arrayEquals(ProtocolConstants.BROADCAST_MAC, mac)) {
        	return getLocalInfo();
        }

        PeerInfo temp = null;

        try {
            synchronized (instances) {
                int size = instances.size();
                for (int i = 0; i < size; i++) {
                    PeerInfo peer = instances.get(i);
                    // Compares byte by byte and returns the first match in list order.
                    if (ByteUtils.arrayEquals(peer.getMacAddress(), mac)) {
                        return peer;
                    }
                }
            }
        } catch(Throwable t) {}

        return temp;
    }


    /**
     * 使用名字查找客户端
     *
     */
    public final static PeerInfo findByDisplayName(String displayName) {
        // Unlike findByName, an empty name is rejected here, so a client peer without a user name
        // is never found this way.
        if (displayName == null || displayName.equals("")) {
            return null;
        }
        PeerInfo temp = null;

        try {
            synchronized (instances) {
                int size = instances.size();
                for (int i = 0; i < size; i++) {
                    PeerInfo peer = instances.get(i);
                    String peerDisplayName = peer.getDisplayName();
                    if (peerDisplayName != null && peerDisplayName.equals(displayName)) {
                        return peer;
                    }
                }
            }
        } catch(Throwable t) {}

        return temp;
    }

    /**
     * Class-level synchronization makes two callers of this method with the same unknown MAC get
     * one shared record. The broadcast MAC returns the local peer through findByMac.
     */
    public final synchronized static PeerInfo getOrCreateByMac(byte[] mac) {
        if (mac == null) {
            logger.fatal("The mac Address is null");
            return null;
        }

        PeerInfo peer = PeerInfo.findByMac(mac);
        if (peer == null) {
            // The constructor registers the new peer in the list, so only the counts need to be
            // marked stale here.
            peer = new PeerInfo(mac);
            countsStale = true;
            
            // In server mode the session layer is told the new MAC is active, matching the
            // inactive call in releasePeer.
            if (!ClientSettings.getInstance().isClientMode()) {
                PeerSessionControl.setPeerActive(
                        true, peer.getMacString());
            }
            
            return peer;
        }
        
        return peer;
    }
    
    /**
     * 删除指定名字的peer
     */
    public final static void removeByName(String name) {
        PeerInfo peer = PeerInfo.findByName(name);

        // An unknown name gives null, which releasePeer logs as a warning and ignores.
        PeerInfo.removePeer(peer);
    }
    
    public final static void removePeer(PeerInfo peer) {
        // Posts the removal event and allows the cluster notification.
        PeerInfo.releasePeer(peer, true, true);
    }

    public final static void removePeerNotify(PeerInfo peer, boolean notify) {
        PeerInfo.releasePeer(peer, notify, true);
    }
    
    /**
     * 释放peer并从内存中删除
     *
     * notify为true时发出删除事件，clusterUpdate为true时在服务模式下通知集群
     *
     */
    public final static void releasePeer(PeerInfo peer, boolean notify, boolean clusterUpdate) {
        if (peer == null) {
            logger.warn("The peerinfo is null.");
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Release resource of " + peer.getDisplayName() + " locally.");
        }

        if (!ClientSettings.getInstance().isClientMode()) {
            PeerSessionControl.setPeerActive(false, peer.getMacString());
        }

        // The peer is marked inactive and not kept alive before the cluster is told and before its
        // resources are freed, so anything holding it sees it as pending deletion.
        peer.setActive(false);  //进入待删除状态
        peer.setKeepAlive(false);
        
        // The cluster hears about the peer only in service mode, outside client mode, and only
        // when the caller asks for it.
        if (!ClientSettings.getInstance().isClientMode() && clusterUpdate && ClientSettings.getInstance().isServiceMode()) {
            ClusterNode.getInstance().notifyPeerOnline(peer, false);
        }

        peer.cleanupResources();
        
        // Runs after cleanupResources, so the peer is already out of the registry when the MAC
        // table drops it.
        MacPeerTable.removeByPeer(peer);

        if (notify) {
            EventMessage.postEventWithDetail(
                    4, 1, peer.toString(), peer);
        }
    }

    
    /**
     * 删除属于指定node且未启用的peer
     *
     */
    public final static void removePeersOfNode(String node) {
    	// Matching peers are collected first and released afterwards, because releasePeer removes
    	// them from the list being looped over. Enabled peers are always kept.
    	List<PeerInfo> list = new ArrayList<PeerInfo>();
    	
        for(PeerInfo peer : instances) {
            if(peer.isEnabled()) {
                continue;
            }
            
            String peerNode = peer.getDomain();
            
            if (peerNode.equals(node)) {
                list.add(peer);
            }
        }
        
        for(PeerInfo peer : list) {
        	// No event and no cluster notification per peer; one summary event is posted after the
        	// loop.
        	releasePeer(peer, false, false);
        }

        EventMessage.postEventWithDetail(
                4, 1, "Remove peers from node:" + node, null);
    }

    /**
     * mac为ProtocolConstants.BROADCAST_MAC时即为本地peer
     *
     */
    private PeerInfo(byte[] tmpMac) {
        // Both branches store the given array; only the broadcast MAC also sets local.
        if (!ByteUtils.arrayEquals(tmpMac, ProtocolConstants.BROADCAST_MAC)) {
            this.macAddress = tmpMac;
        } else {
            local = true;
            this.macAddress = tmpMac;
        }

        keepAlive = true;

        // Registration is part of construction, so every object stays in the list until
        // cleanupResources removes it.
        instances.add(this);
    }

    /**
     * 重置字段为默认值
     *
     */
    private void resetFields() {
        // Restores the field defaults. It leaves the DNS fields, domain and enabled unchanged,
        // clears macAddress, and keeps clientSession in one-UDP mode.
        this.active = false;
        this.keepAlive = true;
        this.ready = false;
        this.retries = 0;
        this.locked = false;
        this.local = false;
         this.tunnelUp = false;
        this.nicName = "vpnx_nic";
        
        this.userName = "";
        this.extraInfo = "";
        this.autoAddress = false;
        this.mode = 1;
        this.weight = 1;
        this.localPort = 0;
        this.mtu = 0; 
        this.state = 0;
        this.failureCount = 0;
        this.serverAddress = "127.0.0.1";
        this.password = null;
        this.vpnPort = 0;
        this.vpnAddress = "";
        this.protocol = "udp";

        this.connection = null;
        if (!ClientSettings.getInstance().isOneUdp()) {
            this.clientSession = null;
        }
        this.hostName = null;
        this.timeout = 0; 
        this.gatewayAddress = null;

        this.extraData = null;
        this.createdTime = System.currentTimeMillis();
        this.lastActiveTime = System.currentTimeMillis();
        this.bytes = 0;
        this.remoteHost = null;
        this.remoteAddress = null;
        this.remotePort = 0; 

        this.tag = null;
        this.replyAddress = null;
        this.maxAttempts = 0;
        this.boundAddress = null;
        this.description = null;
        this.timeoutSeconds = 30;
        this.dirty = false;
        this.authKey  = null;
        this.macAddress = null;
        this.netmask = "255.255.255.0";
        this.interfaceName = "";
        
    }
    
    /**
     * 删除前释放资源
     *
     */
    private void cleanupResources() {
        logger.info("Ready to remove the peer :" + this);

        // Freeing the local peer marks the cache stale, so the next getLocalInfo searches the list
        // again.
        if(local) {
        	// 下次getLocalInfo时重新查找本地peer
        	localInfoStale = true;
        }
        
        // A server-side UDP transport is connected to the peer's remote address and port; an
        // IOException is only logged and cleanup continues.
        if (connection != null && connection instanceof UdpServerTransport) {
            try {
                connection.connect(remoteAddress, remotePort);
            } catch (IOException e) {
                logger.error(e, e);
            }
        }

        if (ClientSettings.getInstance().isOneUdp()) {
            clientSession = null;
        } else {
            if (clientSession != null) {
                if(clientSession instanceof UdpServerTransport) {
                    logger.fatal("we don't expect this happen.");
                } else {
                    // Outside one-UDP mode the per-peer session is taken off the ArpPacket
                    // receivers before the reference is dropped.
                    ArpPacket.getInstance().removeReceiver(clientSession);
                }

                clientSession = null;
            }
        }

        NatOaPayload.instance().removeMac(getMacAddress());
        
        // L2TP相关
        if (protocol != null) {
            // The match is case-sensitive on "L2TP", while isL2tp lowercases the protocol first.
            if (protocol.indexOf("L2TP") >= 0) {
                L2tpClientSession session = L2tpClientSession.findByName(userName);

                // Only sessions connected for more than 10000 ms are disconnected. Example: a
                // session that connected 4 seconds ago stays up.
                if (session != null && System.currentTimeMillis() - session.getConnectTime() > 10000) {
                    L2tpClientSession.disconnect(L2tpClientSession.findByName(this.userName));
                }
            }
        }

        // Removal from the registry comes last and happens under the list lock, along with marking
        // the counts stale.
        synchronized (instances) {
            instances.remove(this);
            countsStale = true;
        }
    }

    @Override
    public String toString() {
        // Display name and hex MAC joined by ':', which is also the detail text of removal events.
        return getDisplayName()+ ":"+ getMacString();
    }
    
    public String describe() {
    	return "\nuser:" + this.userName + " mac:"+NetUtils.toHexString(macAddress) + "   remote:" + this.remoteAddress+"  port:"+this.remotePort + "   mode:"+(mode==0?"Server":"Client");
    }

    //-------------------公开参数访问-------------------
    public String getRemoteHost() {
        return remoteHost;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    //如果有boundAddress返回其地址，否则返回空串
    public String getBoundHostAddress() {
        if(boundAddress == null) {
            return "";
        }

        return boundAddress.getHostAddress();
    }

    /**
     * Resolves right away. A null host clears the address, and an unresolvable host is only
     * logged, so the previous remoteAddress stays.
     */
    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;

        try {
            if (this.remoteHost == null) {
                this.remoteAddress = null;
            } else {
                this.remoteAddress = InetAddress.getByName(remoteHost);
            }
        } catch (UnknownHostException e) {
            logger.error(e, e);
        }

        // For the local server peer in service mode, every change is broadcast to the cluster.
        if(this.isLocal() && !this.isClient() && ClientSettings.getInstance().isServiceMode()) {
            ClusterNode.getInstance().broadcastLocalPeer();
        }
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * A string that is not a number is logged and leaves the previous port unchanged.
     */
    public void parseRemotePort(String remotePort) {
        try {
            this.remotePort = Integer.parseInt(remotePort);
        } catch (NumberFormatException e) {
            logger.error(e, e);
            logger.error(this);
        }
    }
    
    /**
     * 服务模式下，地址按集群节点的ip偏移量换算后再设置
     *
     */
    public void setBoundHost(String boundHost) {
        // In service mode the cluster node's IP offset is applied before resolving; any failure is
        // logged and the bound address stays as it was.
        if(ClientSettings.getInstance().isServiceMode()) {
            int offset = ClusterNode.getInstance().getIpOffset();
            
            try {
            	setBoundAddress(NetUtils.offsetIp(boundHost, offset));
            } catch (Exception e) {
                logger.error(e, e);
            }
        } else {
            setBoundAddress(boundHost);            
        }
    }

    public void setBoundAddress(String boundHost) {
        try {
            // A null or empty host clears the binding; an unknown host is logged and leaves the
            // old address.
            if (boundHost == null || boundHost.equals("")) {
                this.boundAddress = null;
            } else {
                this.boundAddress = InetAddress.getByName(boundHost);
            }
        } catch (UnknownHostException e) {
            logger.error(e, e);
        }
    }
    
    public InetAddress getBoundAddress() {
        return this.boundAddress;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password The password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return Returns the nicName.
     */
    public String getNicName() {
        return nicName;
    }

    /**
     * @param nicName The nicName to set.
     */
    public void setNicName(String nicName) {
        this.nicName = nicName;
    }

    /**
     * @return Returns the vpnPort.
     */
    public int getVpnPort() {
        return vpnPort;
    }

    /**
     * @param serverPort The serverPort to set.
     */
    public void setVpnPort(int serverPort) {
        this.vpnPort = serverPort;
    }

    /**
     * Same pattern as parseRemotePort: bad input keeps the previous vpnPort.
     */
    public void parseVpnPort(String serverPort) {
        try {
            this.vpnPort = Integer.parseInt(serverPort);
        } catch (NumberFormatException e) {
            logger.error(e, e);
            logger.error(this);
        }
    }

    /**
     * @return Returns the mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * @param mode The mode to set.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public InetAddress getGatewayAddress() {
        return gatewayAddress;
    }

    private void setGatewayAddress(InetAddress gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }

    /**
     * @return Returns the hostName.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * @param hostName The hostName to set.
     */
    public void setHostName(String hostName) {
        // Resolves through JalreroAddressResolver on every call. An UnknownHostException clears
        // gatewayAddress instead of keeping the old one.
        this.hostName = hostName;

        try {
            this.setGatewayAddress(JalreroAddressResolver.resolve(hostName));
        } catch (UnknownHostException e) {
            logger.warn("Cann't resolve " + hostName + ". Please check your network!");
            this.setGatewayAddress((InetAddress)null);
        }
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getNetmask() {
        return netmask;        
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    /**
     * client peer自身没有通道时使用本地peer的通道
     *
     * @return Returns the connection.
     */
    public DatagramTransport getConnection() {
        // Example: a non-local client peer with no transport returns the local peer's transport,
        // and the getLocalInfo call may create the local peer. Server peers always return their
        // own field, which can be null.
        if(isClient())
        {
            if(!this.isLocal() && this.connection == null)
            {
                return getLocalInfo().getConnection();
            }
        }

        return connection;
    }

    /**
     * @param connection The connection to set.
     */
    public void setConnection(DatagramTransport connection) {
        this.connection = connection;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * @return Returns the extraData.
     */
    public byte[] getExtraData() {
        return extraData;
    }

    /**
     * @param extraData The extraData to set.
     */
    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isClient() {
        return this.mode == 1;
    }

    public boolean isServer() {
        return this.mode == 0;
    }

    /**
     * @return Returns the createdTime.
     */
    public long getCreatedTime() {
        return createdTime;
    }

    public void updateCreatedTime() {
        // Uses TimeTicker's cached time instead of the wall clock used when the object was built.
        this.createdTime = TimeTicker.getCachedTime();
    }

    /**
     * @return Returns the lastActiveTime.
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    /**
     * touch
     */
    public void touch()
    {
        // Both timestamps move together, so after the first touch createdTime follows the last
        // activity too.
        lastActiveTime = TimeTicker.getCachedTime();

        updateCreatedTime();
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * @return Returns the name.
     */
    public String getDisplayName() {
        // Example: no user name on a server peer in service mode gives "SERVER-" plus the cluster
        // node name, and on a client peer gives "".
        if ( this.userName != null && !this.userName.equals("")) {
            return this.userName;
        }

        if (!isClient())
        {
            if(ClientSettings.getInstance().isServiceMode()) {
                return "SERVER-" + ClusterNode.getInstance().getNodeName();
            }
            
            return "SERVER";
        }

        return "";
    }

    /**
     * @param name The name to set.
     */
    public void setUserName(String name) {
        this.userName = name;
    }

    public int getState() {
        return state;
    }

    /**
     * 是否已连接
     *
     */
    public boolean isConnected() {
        return this.state == 1;
    }

    public boolean isUdp() {
        // Substring tests on the lowercased protocol; a null protocol makes these throw.
        return getProtocol().toLowerCase().indexOf("udp") >= 0;
    }

    public boolean isTcp() {
        return getProtocol().toLowerCase().indexOf("tcp") >= 0;
    }

    public boolean isL2tp() {
        return getProtocol().toLowerCase().indexOf("l2tp") >= 0;
    }

    public void setState(int state) {
        // The event is posted on every call, even when the state does not change.
        this.state = state;

        // connected:failureCount = 0
        if (this.state == 1) {
            this.failureCount = 0;
        } else if (this.state == -1) {
            this.failureCount++;

            // The failure count wraps: at 1000, one more -1 state raises it to 1001, which resets
            // it to 0.
            if (this.failureCount > 1000) {
                this.failureCount = 0;
            }
        }

        EventMessage.postEvent(3);
    }

    /**
     * @return Returns the tag.
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param tag The tag to set.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 获取发送数据时的目标地址，replyAddress优先，否则为remoteAddress
     *
     */
    public InetAddress getEffectiveAddress() {
        if (replyAddress == null) {
            return getRemoteAddress();
        }

        return replyAddress;
    }

    public void setReplyAddress(InetAddress replyAddress) {
        this.replyAddress = replyAddress;
    }

    public int getWeight() {
        // Returns maxAttempts, not the weight field; setWeight writes the same field.
        return maxAttempts;
    }

    public void setWeight(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int port) {
        this.localPort = port;
    }

    public void parseLocalPort(String port) {
        try {
            this.localPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            logger.error(e, e);
            logger.error(this);
        }
    }

    /**
     * @return Returns the active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active The active to set.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return Returns the keepAlive.
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }
    
    /**
     * @param keepAlive The keepAlive to set.
     */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getInterfaceName() {
        return interfaceName;
    }
    
    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }
    
    public String getVpnAddress() {
        return vpnAddress;
    }
    
    public void setVpnAddress(String vpnAddress) {
        this.vpnAddress = vpnAddress;
    }
    
    public String getProtocol() {
        return protocol;
    }
    
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
    public String getServerAddress()  {
        return serverAddress;
    }
    
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }
    
    public boolean isAutoAddress() {
        return autoAddress;
    }

    public void setAutoAddress(boolean autoAddress)  {
        this.autoAddress = autoAddress;
    }
    
    public boolean isTunnelUp() {
        return tunnelUp;
    }
    
    public void setTunnelUp(boolean tunnelUp) {
        this.tunnelUp = tunnelUp;
    }
    
    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
    
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public long getBytes() {
        return bytes;
    }
    
    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
    
    public DatagramTransport getClientSession() {
        return clientSession;
    }
    
    public void setClientSession(DatagramTransport clientSession) {
        this.clientSession = clientSession;
    }
    
    public String getAuthKey() {
        return authKey;
    }
    
    public void setAuthKey(String authkey) {
        this.authKey = authkey;
    }
    
    public boolean isDirty() {
        return dirty;
    }
    
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    public int getFailureCount() {
        return failureCount;
    }
    
    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }
    
    public boolean isReady() {
        return ready;
    }
    
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReachable() {
        // Needs a non-empty display name plus both a remote host and its resolved address; a host
        // that failed to resolve counts as unreachable.
        if (getDisplayName().equals("")) {
        	return false;
        }
    	else if (getRemoteHost() == null|| getRemoteAddress() == null) {
    		return false;
    	}
    	
    	return true;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getDomain() {
        return domain;
    }
    
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public boolean isEnabled() {
        // Read by recountEnabled for the enabled count and by removePeersOfNode, which only
        // removes disabled peers.
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
