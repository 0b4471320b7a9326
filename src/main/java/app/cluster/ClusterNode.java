/*
 * Runs this process as a named server node in a JGroups cluster and routes every incoming cluster
 * message to a handler by its category and action. startCluster has to follow getInstance. It
 * joins the cluster and, on a slave, asks the master for a DB and USB sync, then polls the ready
 * flag until setReady turns it on. Peer status, peer queries, chat, user sync, file sync and
 * load-balancing heartbeats all enter through receive. Outgoing requests such as
 * requestDbAndUsbSync and requestPeerStatusSync are answered on other nodes by the matching reply
 * methods here. The node shares its ready flag, its IP offset and the base class's load-info list
 * across these paths.
 */
package app.cluster;

import cluster.MessageNodeBase;

import app.chat.ChatManager;
import app.net3.NetUtils;
import app.net3.RateThrottle;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.type.PeerInfo;

import java.io.File;
import java.util.List;

import protocol.ClusterEnvelope;
import app.message.ClusterInfoMessage;
import protocol.FileSyncMessage;
import protocol.LoadBalanceInfo;

import persistence.DataStore;

import test.peer.PeerTestDataGenerator;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.View;
import org.jgroups.util.Util;

public class ClusterNode extends MessageNodeBase {
    /**
     * Lazily created by getInstance and returned on every later call.
     */
    private static ClusterNode instance;
    /**
     * Only setReady changes this; startCluster polls it to learn that the master's sync reply has
     * arrived.
     */
    private boolean ready = false;
    /**
     * Stays 0 until startCluster reads "ipAddressOffset" from config.
     */
    private int ipOffset = 0;
    
    /**
     * Counters fetched by name, so other code using "upload" or "download" feeds the same rates
     * that heartbeat replies report.
     */
    private RateThrottle uploadCounter = RateThrottle.getInstance("upload");
    private RateThrottle downloadCounter = RateThrottle.getInstance("download");
    
    /**
     * On the first call this constructs the node, then throws a RuntimeException when
     * ClientSettings reports client mode.
     */
    public static ClusterNode getInstance() {
        if(instance == null){
            instance = new ClusterNode();
            if(ClientSettings.getInstance().isClientMode()) {
                throw new RuntimeException(
                        "The client should not use cluster class");
            }
        }
        return instance;
    }
    
    public static boolean isMaster(){
        return MessageNodeBase.master;
    }
    
    /**
     * The node name comes from the "nodeName" setting. If that is missing or lacks the "(VPN)"
     * suffix, a generated name plus "(VPN)" is saved back to config, so later starts reuse it.
     */
    private ClusterNode(){
        String localName = config.getString("nodeName");
        if(localName ==null || !localName.endsWith("(VPN)")){
            localName = Util.generateLocalName() + "(VPN)";
            config.setString("nodeName", localName);
        }
        
        setNodeName(localName);
    }
    
    /**
     * Only after joining is the node's role known: the master skips the sync wait, and a slave
     * sends at most two sync requests, about 5 seconds apart. UserSyncHandler is registered with
     * DataStore on both paths, whether or not the sync succeeded.
     */
    public void startCluster(){
        joinCluster(getNodeName());
        ipOffset = config.getInt("ipAddressOffset", 0);
        
        if(!master){
            logger.info("This node is cluster slave");
            int tryCount, waitCount;
            for(tryCount = 0; tryCount < 2; tryCount++){
                //send request to sync DB and USB data;
                requestDbAndUsbSync();
                
                // wait up to 50 x 100ms for the master's reply
                for(waitCount = 0; waitCount < 50; waitCount++){
                    CommonUtils.sleep(100);
                    if(ClusterNode.getInstance().isReady()){
                        break;
                    }
                }
    
                // waitCount ends below 50 only when the inner loop broke because the node became
                // ready. At 50, about 50 x 100 ms = 5 s passed with no reply.
                if(waitCount < 50) {
                    break;
                }else {
                    logger.warn("Can't get master cluster node response.");
                    if(tryCount < 3) {
                        logger.warn("try again automatically.");
                        continue;
                    }else {
                        logger.warn("Synchronize DB and USB failedly.");
                    }
                }
            }
            
        }else{
            logger.info("This node is cluster master");
        }
        
        // register handler for data sync
        DataStore.register(new UserSyncHandler());
    }
    
	/**
	 * A local entry posts event 3. Any other entry is first released from PeerInfo and then posts
	 * event 4. With sync set, the peer is forwarded through MessageSender, and a failure there is
	 * logged rather than thrown.
	 */
	public void handlePeerStatus(PeerData data, 
            org.jgroups.Message message, boolean sync) {
        PeerInfo peer = data.toPeerInfo();
        
        if(data.isLocal()) {
            if(logger.isInfoEnabled()) {
            }
            
            EventMessage.postEvent(3);
        }else if(!data.isLocal()){
            PeerInfo.releasePeer(peer, true, false);
            
            EventMessage.postEvent(4);
        }
        
        if(sync) {
            try {
                MessageSender.sendPeerStatus(peer, data.isLocal());
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
            
	}
    
    @Override
    public void receive(Message msg){
        // Each payload is first parsed as a ClusterInfoMessage only to read its category and
        // action. The same buffer range is then parsed again as the concrete class for that
        // category. Any exception, including a parse error, is logged and swallowed here.
        super.receive(msg);
        try {
            ClusterInfoMessage infoData = (ClusterInfoMessage)Util.streamableFromByteBuffer(
                                       ClusterInfoMessage.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
            infoData.setSource(msg.getSrc());
            
            if(infoData.getCategory().equals("info")){
                // The action string must match the one sent by requestDbAndUsbSync exactly.
                if (infoData.getAction().equals("sycdbusb_req")){
                    replySyncDbUsb(infoData);
                }else if (infoData.getAction().equals("syncpeerstatus")) {
                    replyPeerStatus(infoData);
                }
            }else if (infoData.getCategory().equals("chat")) {
                ChatMessage chatData = (ChatMessage)Util.streamableFromByteBuffer(
								ChatMessage.class, 
								msg.getBuffer(),
								msg.getOffset(), 
								msg.getLength());
                chatData.setSource(msg.getSrc());
                ChatManager.getInstance().onClusterMessage(chatData);
            }else if(infoData.getCategory().equals("peer")){
                PeerData peerData = (PeerData)Util.streamableFromByteBuffer(
						PeerData.class, 
						msg.getBuffer(),
						msg.getOffset(), 
						msg.getLength());
                peerData.setSource(msg.getSrc());
                if(peerData.getAction().equals("status")) {
                    handlePeerStatus(peerData, msg, true);
                }else if(peerData.getAction().equals("query")) {
                    replyPeerQuery(peerData);
                }
            }else if (infoData.getCategory().equals("peerstatus")) {
                PeerStatusData peerData = (PeerStatusData)Util.streamableFromByteBuffer(
                        PeerStatusData.class, 
                        msg.getBuffer(),
                        msg.getOffset(), 
                        msg.getLength());
                peerData.setSource(msg.getSrc());
                
                List<PeerData> peers = peerData.getPeers();
                // Always true, so every peer in a received status list is forwarded onward through
                // handlePeerStatus.
                boolean startSync = true;
                for(PeerData peer: peers) {
                    // In debug mode the method returns on the first element, so none of the listed
                    // peers is processed. An empty list does nothing either way.
                    if(ClientSettings.getInstance().isDebugMode()) {
                        return;
                    }
                    
                    peer.setSource(msg.getSrc());
                    handlePeerStatus(peer, msg, startSync);
                }
                
            }else if (infoData.getCategory().equals("file")) {
                FileSyncMessage fileData = (FileSyncMessage)Util.streamableFromByteBuffer(
                        FileSyncMessage.class, 
                        msg.getBuffer(),
                        msg.getOffset(), 
                        msg.getLength());
                fileData.setSource(msg.getSrc());
                
                if (infoData.getAction().equals("syncdbusb")) {
                    logger.info("Receive master DB and USB"
                            + " synchronization data.");
                    // Each sync gets a fresh temp file name. The path is recorded on the message
                    // and passed to BackupUtil.
                    File zipFile = File.createTempFile("DbAndUSBData_", ".zip");
                    fileData.setFilePath(zipFile.getAbsolutePath());
                    BackupUtil.backupDbAndUsbData(zipFile.getAbsolutePath());
                    
                }else if (infoData.getAction().equals("syncusb")){
                    File zipFile = File.createTempFile("USBData_", ".zip");
                    fileData.setFilePath(zipFile.getAbsolutePath());
                    BackupUtil.backupUsbData(zipFile.getAbsolutePath());
                }else{
                    logger.warn("Can't process the operation:" + infoData.getAction());
                }
            }else if (infoData.getCategory().equals("dbuser")) {
                UserSyncData userData = (UserSyncData)Util.streamableFromByteBuffer(
                        UserSyncData.class, 
                        msg.getBuffer(),
                        msg.getOffset(), 
                        msg.getLength());
                userData.setSource(msg.getSrc());
                
                UserSyncHandler.syncUser(userData);
            }else if(infoData.getCategory().equals("loadbalancing")) {
                if(infoData.getAction().equals("heartbeat")) { // send heartbeat info 
                    // The node keeps one LoadBalanceInfo for itself in loadInfos. It is created
                    // and added only when missing, so repeated heartbeats refresh a single entry.
                    LoadBalanceInfo lbInfo = getLoadInfo(getNodeName());
                    boolean isNew = false;
                    if(lbInfo == null) {
                        lbInfo = new LoadBalanceInfo();
                        isNew = true;
                    }
                    lbInfo.setNodeName(getNodeName());
                    
                    
                    PeerInfo info = PeerInfo.getLocalInfo();
                    // Config values override the local peer's values. For example, with no
                    // "publicIP" setting and a null remote host, the public IP becomes "".
                    lbInfo.setPublicIp(config.getStringOr("publicIP", info.getRemoteHost() == null?"":info.getRemoteHost()));
                    lbInfo.setPublicPort(config.getInt("publicPort", info.getRemotePort()));
                    lbInfo.setActive(config.getBoolean("active", true));
                    lbInfo.setPeerCount(PeerInfo.getEnabledCount());
                    // With no "maxLoad" setting, the limit defaults to 2000.
                    lbInfo.setMaxLoad(config.getInt("maxLoad", 2000));
                    lbInfo.setUploadRate(uploadCounter.getCurrentRate());
                    lbInfo.setDownloadRate(downloadCounter.getCurrentRate());
                    
                    if(isNew) {
                        loadInfos.add(lbInfo);
                    }
                    
                    // The refreshed figures are broadcast with action "update", and event 100 is
                    // posted locally.
                    ClusterEnvelope e = new ClusterEnvelope(lbInfo);
                    e.setAction("update");
                    send(e);
                    
                    EventMessage.postEvent(100);
                }
            }else{
                logger.warn("The info type is unknown:" + infoData.getCategory());
            }
        }catch(Exception e){
        	logger.error(e, e);
        }
    }

    @Override
    protected void onNodeUpdated(LoadBalanceInfo info) {
        // Posts the same event 100 as a heartbeat, so a remote update and a local update notify
        // listeners alike.
        super.onNodeUpdated(info);
        EventMessage.postEvent(100);
    }

    /**
     * Announces the local peer to the whole cluster, always marked online.
     */
    public void broadcastLocalPeer(){
        PeerInfo info = PeerInfo.getLocalInfo();
        PeerData data = new PeerData(info, true);
        logger.info("Broadcast local peer:" + info.getBoundHostAddress() + "/" + info.getInterfaceName());
        send(data);
    }
    
    public void notifyPeerOnline(PeerInfo peerInfo, boolean online){
        // Disabled peers are never announced.
        if(!peerInfo.isEnabled()) {
            return;
        }
    
        logger.info("Notify all VPN cluster nodes that " + 
                peerInfo.getDisplayName() + " " + (online?"online":"offline"));
        PeerData data = new PeerData(peerInfo, online);
        send(data);
    }

    /**
     * Broadcast form: each node that receives it answers the sender through replyPeerStatus.
     */
    public void requestPeerStatusSync(){
        ClusterInfoMessage msg = new ClusterInfoMessage();
        msg.setAction("syncpeerstatus");
        send(msg);
    }

    /**
     * Sends the same request to one member only, which then replies with its peer list.
     */
    public void sendPeerStatusSync(Address address){
        ClusterInfoMessage msg = new ClusterInfoMessage();
        msg.setAction("syncpeerstatus");
        sendTo(address, msg);
    }

    @Override
    protected void onMemberJoined(final Address member, View view) {
        super.onMemberJoined(member, view);
        
        String addr = member.toString();
        
        if(addr.equals(getNodeName()) || addr.endsWith("(LBS)")) {
            return;
        }
        
        new Thread() {
            @Override
            public void run(){
                CommonUtils.sleep(5000);
                sendPeerStatusSync(member);
            }
        }.start();
        
    }
    
    /**
     * Sends every known peer back to the requester only, never as a broadcast.
     */
    private void replyPeerStatus(ClusterInfoMessage infoData){
        
        PeerStatusData data = new PeerStatusData();
        data.loadPeers(PeerInfo.getAllPeers());
        sendTo(infoData.getSource(), data);
    }
    

    public void sendUserSync(UserSyncData data){
        send(data);
    }

    public void sendChat(String sender, String to, String sessionId, byte[] message){
        ChatMessage msg = new ChatMessage(sender, to, sessionId, message);
        send(msg);
    }

    /**
     * Broadcasts a query that carries only the MAC bytes. Only a node holding that MAC as an
     * enabled peer replies, and it replies through replyPeerQuery.
     */
    public void queryVelneTra(byte[] macAddress){
        if (logger.isDebugEnabled()) {
	    logger.debug("Query peer detail information from cluster."
	            + " The peer: " + NetUtils.toHexString(macAddress));
	}
        
        PeerData data = new PeerData();
        data.setInfoBytes(macAddress);
        data.setAction("query");
        send(data);
    }
    
    private void replyPeerQuery(PeerData data){
        PeerInfo info = PeerInfo.findByMac(data.getInfoBytes());
        
        // Unknown or disabled peers get no reply at all, so the asker cannot tell these cases
        // apart.
        if(info == null || !info.isEnabled()) {
            return;
        }
        
        PeerData reply = new PeerData(info, true);
        logger.info("reply query peer:" + info);
        sendTo(data.getSource(), reply);
    }

    /**
     * Broadcast to all members, but replySyncDbUsb answers only on the master.
     */
    private void requestDbAndUsbSync(){
        ClusterInfoMessage msg = new ClusterInfoMessage();
        msg.setAction("sycdbusb_req");
        logger.info("send sync db and dongle request.");
        send(msg);
    }
    
    private void replySyncDbUsb(ClusterInfoMessage msg){
        if(!master){
            return;
        }
        
        logger.info("Sync DB and USB with cluster node:" + msg.getSource());
        FileSyncMessage fileMsg = new FileSyncMessage(BackupUtil.createDbAndUsbDataZip());
        fileMsg.setAction("syncdbusb");
        sendTo(msg.getSource(), fileMsg);
    }
    
    /**
     * Only the master pushes USB data, and it pushes to every member.
     */
    public void syncUsbData(){
        if(!master){
            return;
        }
        
        FileSyncMessage fileMsg = new FileSyncMessage(BackupUtil.createUsbDataZip());
        fileMsg.setAction("syncusb");
        send(fileMsg);
    }
    
    @Override
    protected void onMemberLeft(String address, View view) {
        // Drops all peers registered under the departed node's address after the base class has
        // handled the view change.
        super.onMemberLeft(address, view);
        PeerInfo.removePeersOfNode(address);
    }

    public boolean isReady(){
        return ready;
    }

    public void setReady(boolean ready){
        this.ready = ready;
    }

    public int getIpOffset(){
        return ipOffset;
    }
    
    /**
     * Sets mode 0 and creates test peers before the node is created and started.
     */
    public static void main(String[] args) {
        ClientSettings.getInstance().setMode(0);
        PeerTestDataGenerator.createTestPeers();
        ClusterNode.getInstance().startCluster();
    }
    
}
