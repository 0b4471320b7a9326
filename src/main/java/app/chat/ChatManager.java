/*
 * Sends and receives chat text between VPN peers and hands it to registered ChatCallback
 * listeners. Outgoing text is UTF-8, Base64-encoded, into a comma-delimited control string
 * (username, targetusers, chatmessage) and sent as message type 300 through MessageSender.
 * Incoming type-300 messages arrive via onMessage, because getInstance registers the singleton
 * with MessageSender. Depending on client mode, peer mode and service mode, a received message is
 * shown locally, relayed as raw bytes to other peers by MAC, and forwarded to the cluster.
 * Cluster-originated chat comes in through onClusterMessage and is shown and relayed the same way.
 */
package app.chat;

import app.cluster.ChatMessage;
import app.cluster.ClusterNode;
import app.logging.LogConfig;
import app.net3.NetUtils;

import com.elviro.common.CommonUtils;
import com.elviro.common.DelimitedParams;
import com.elviro.common.encrypt.Base64Util;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.MessageListener;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.type.PeerInfo;

import i18n.Messages;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ChatManager implements MessageListener {
	private static Logger logger = LogConfig.getLogger(ChatManager.class);
	private static ChatManager instance = null;

	/**
	 * Listeners are only ever appended here, and no locking is done around the list.
	 */
	private List<ChatCallback> listeners = new ArrayList<ChatCallback>();

	/**
	 * Registering the new instance with MessageSender is what routes incoming type-300 messages to
	 * onMessage; it happens once, under the class lock.
	 */
	public static synchronized ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
			MessageSender.register(instance);
		}
		return instance;
	}

	private ChatManager() {
	}

	public void addListener(ChatCallback l) {
		((List) listeners).add(l);
	}

	/**
	 * Converts the text to UTF-8 bytes, then to Base64; on any failure the literal "encode error!"
	 * is returned and sent in place of the message.
	 */
	private String encodeMessage(String s) {
		try {
			byte[] b = s.getBytes("UTF8");
			return Base64Util.getDefaultInstance().encodeBytes(b);
		} catch (Exception e) {
			logger.error(e, e);
		}
		return "encode error!";
	}

	/**
	 * Reverses encodeMessage through Base64Util.hashToString and UTF-8; a failure yields the
	 * literal "decode error!", which listeners then display as the message.
	 */
	private String decodeMessage(String s) {
		try {
			byte[] b = Base64Util.getDefaultInstance().hashToString(s);
			return new String(b, "UTF8");
		} catch (Exception e) {
			logger.error(e, e);
		}
		return "decode error!";
	}

	/**
	 * 检测是否有未上线peer，警告用户
	 * @param s
	 */
	public void warnOfflinePeers(String s) {
		// 检测是否有未上线peer，警告用户
		List<String> activePeer = new ArrayList<String>();
		// A null or "*" target means everyone, so no per-name check is done; for "alice;bob" where
		// findByName knows only alice, "bob" is collected and reported, trimmed for lookup but
		// stored untrimmed.
		if (!(s == null || s.equals("*"))) // 只考虑特定用户
		{
			String[] f = s.split(";");
			for (int i = 0; i < f.length; i++) {
				PeerInfo p = PeerInfo.findByName(f[i].trim());
				if (p == null) {
					activePeer.add(f[i]);
				}
			}
		}
		if (activePeer.size() != 0) {
			// No prefix is passed, so the warning is shown without a sender name or timestamp.
			notifyListeners(null, Messages.lookup("warning") + ":"
					+ activePeer + " " + Messages.lookup("vpn", "offline"), s);
		}
	}
	
	public void sendChatMessage(String message, String peersString) {
		// Nothing is sent without at least one target; "*" addresses all peers, otherwise names
		// are separated by ';'.
		if (peersString == null || peersString.equals("")) {
			return;
		}
		if(logger.isDebugEnabled()){
			logger.debug("Send chat message.");
		}
		PeerInfo localInfo = PeerInfo.getLocalInfo();

		byte[] response = null;
		// Example: username=alice,targetusers=bob;carol,chatmessage= followed by the Base64 of the
		// UTF-8 text.
		String contrlInfo = "username" + "=" + localInfo.getDisplayName() + ","
				+ "targetusers" + "=" + peersString + ","
				+ "chatmessage" + "="
				+ encodeMessage(message);

		// 如果是监听模式并且尚未成功登录则发送到网关，通过网关来广播通知对方
		if (ClientSettings.getInstance().isClientMode()
				&& (!localInfo.isReady())) {
			// Only the gateway receives the message in this case; all per-peer sends below are
			// skipped.
			MessageSender.send(localInfo, localInfo.getGatewayAddress(),
					localInfo.getTimeout(), 300,
					contrlInfo, null); // request
		} else {

			if (peersString.equals("*")) {
				PeerInfo[] peers = PeerInfo.snapshotPeers();
				for (int i = 0; i < peers.length; i++) {
					PeerInfo p = peers[i];
					if (p != null && !p.isLocal() && !p.isAutoAddress()) {// 对非自动连接用户发公聊消息
						// In peer-to-peer mode the send goes directly to the peer's remote address
						// and port, and its result is kept in response; in client mode the result
						// is discarded.
						if (!localInfo.isClient()) // 点对点模式
						{
							response = MessageSender.send(
									p.getRemoteAddress(), p.getRemotePort(),
									300,
									contrlInfo, p.getConnection());
						} else { // 对peer发公聊消息,必须经过p2p交换的peer才能发
							// Client mode only reaches peers that are currently connected; others
							// are skipped with a warning.
							if (p.isConnected()) {
									MessageSender
											.send(p.getEffectiveAddress(),
													p.getWeight(),
													300,
													contrlInfo,
													p.getClientSession());
									logger.warn("P2P exchange warning:Send public chat message to the peer:\""+ p.getDisplayName()+"\".");
							} else {
								logger.warn("P2P exchange warning:Public chat message will not be sent to the peer:\""+ p.getDisplayName() + "\".");
							}
						}
					}
				}
			}

			// This loop also runs for "*", after the broadcast loop; each name is trimmed and
			// looked up, and unknown names are silently ignored.
			String[] f = peersString.split(";");
			for (int i = 0; i < f.length; i++) {
				PeerInfo p = PeerInfo.findByName(f[i].trim());
				if (p != null) {	
					if(!localInfo.isClient()){ //点对点模式
						// Disabled peers are skipped in peer-to-peer mode.
						if(p.isEnabled()){
							response = MessageSender.send(
									p.getRemoteAddress(), p.getRemotePort(),
									300,
									contrlInfo, p.getConnection());
						}
					}else{ // 对peer发私聊消息,必须经过p2p交换的peer才能发
						if(p.isConnected()){
							MessageSender.send(p.getEffectiveAddress(),
								p.getWeight(),
								300,
								contrlInfo, p.getClientSession());
							logger.warn("P2P exchange warning:Send private chat message to the peer:\""+ p.getDisplayName()+"\".");
						}else{
							logger.warn("P2P exchange warning:Private chat message will not be sent to the peer:\""+ p.getDisplayName() + "\".");
						}
					}
				}
			}
			// response holds the result of the last peer-to-peer send; if none produced one, a
			// fallback send from localInfo is made and its result used.
			if (response == null) {
				response = MessageSender.send(localInfo,
						300, contrlInfo);
			}
			
			// Only in service mode, and only with a non-null response, is the chat copied to the
			// cluster with the plain text and the response bytes.
			if(ClientSettings.getInstance().isServiceMode()&&response!=null){
				ClusterNode.getInstance().sendChat(PeerInfo.getLocalInfo()
						.getDisplayName(), peersString, message, response);
			}
		}
		
	}

	/**
	 * With a prefix the text becomes prefix + "[time]:\n" + message, where time comes from
	 * CommonUtils.formatBytes of the current millis; with null the message passes unchanged. The
	 * size is read once before the loop.
	 */
	private void notifyListeners(String prefix, String message, String targetPeers) {
		String time = "["
				+ CommonUtils.formatBytes(System.currentTimeMillis(), 3) + "]";
		int size = listeners.size();
		for (int i = 0; i < size; ++i) {
			ChatCallback l = (ChatCallback) listeners.get(i);
			if (prefix != null) {
				l.onChatMessage(prefix + time + ":\n" + message, targetPeers);
			} else {
				l.onChatMessage(message, targetPeers);
			}
		}
	}
	
	/**
	 * Handles only type 300. The sender is identified by MAC, not by the username inside
	 * controlInfo, except when that MAC maps to no peer or to a blank name.
	 */
	public void onMessage(int type,byte[] mac,String controlInfo,byte[]controlMessage,DatagramPacket packet) {
		if (type == 300) {
			if(logger.isDebugEnabled()){
				logger.debug("received message");
			}
			PeerInfo peer = PeerInfo.findByMac(mac);
			if (ClientSettings.getInstance().isClientMode()) {
				String message = decodeMessage(DelimitedParams.getString(
						controlInfo, "chatmessage"));
				String peersString = DelimitedParams.getString(
						controlInfo, "targetusers");
				String username = DelimitedParams.getString(controlInfo,
						"username");
				// For an unknown or nameless sender, the claimed username is stored on the peer if
				// one exists and is used as the display prefix.
				if (peer == null || peer.getDisplayName().equals("")) {
					logger.warn("Need get peer info for:"+NetUtils.toHexString(mac));
					if(peer != null){
						peer.setUserName(username);
					}
					notifyListeners(username, message,peersString);
					return;
				}
				// Peers with an auto address may only send public "*" messages; private ones are
				// logged and dropped.
				if (peer.isAutoAddress() && !peersString.equals("*")) {
					logger.warn("Access denied!The peer sent message to you,"
							+ "but the peer is refused! Detail message is following\n"
							+ peer.getDisplayName() + ":" + message);
					return;
				}
				notifyListeners(peer.getDisplayName(), message,peersString);
				return;
			} else { // PEER 模式
				// In this mode the node also relays: unknown senders and messages without
				// targetusers are dropped before decoding.
				if (peer == null) {
					return;
				}
				String peersString = DelimitedParams.getString(controlInfo,
						"targetusers");
				if (peersString == null) {
					return;
				}
				String messageE = DelimitedParams.getString(controlInfo,
						"chatmessage");
				if(logger.isDebugEnabled()){
					logger.debug("peersString:" + peersString);
				}
				String message = decodeMessage(messageE);
				if (peersString.equals("*")) {// 公聊
					notifyListeners(peer.getDisplayName(), message, "*");
					// With auto-reconnect, the raw controlMessage bytes go unchanged to every
					// enabled, non-local peer except the sender, and processing continues to the
					// name loop and cluster forwarding; without it the method ends here, so the
					// public message is neither split nor sent to the cluster.
					if (ClientSettings.getInstance().isAutoReconnect()) {
						PeerInfo[] peers = PeerInfo.snapshotPeers();
						for (int i = 0; i < peers.length; i++) {
							PeerInfo p = peers[i];
							if (p == null || !p.isEnabled() || p.isLocal()) {
								continue;
							}
							if(!p.equals(peer)){
								MessageSender
										.send(p.getMacAddress(), controlMessage);
								if(logger.isDebugEnabled()){
									logger.debug("send chat room message to :"+p);
									logger.debug("controlInfo :"+controlMessage);
								}
								
							}
						}
					} else { // 不再转发
						return;
					}
				}
				String[] f = peersString.split(";");
				PeerInfo localInfo = PeerInfo.getLocalInfo();
				for (int i = 0; i < f.length; i++) {
					PeerInfo p = PeerInfo.findByName(f[i].trim());
					// A name equal to the local display name is delivered locally; any other known
					// peer that is not the sender gets the raw bytes forwarded by MAC.
					if(f[i].trim().equals(localInfo.getDisplayName()))
					{
						notifyListeners(peer.getDisplayName(),message,peersString);
					}else if(p!=null&&(!peer.equals(p))){//不会转发发送消息对象
						MessageSender.send(p.getMacAddress(), controlMessage);
						if(logger.isDebugEnabled()){
							logger.debug("send private chat message to :"+p);
							logger.debug("controlInfo :"+controlMessage);
						}
					}
				}
				// In service mode both the decoded text and the original controlMessage bytes go
				// to the cluster.
				if(ClientSettings.getInstance().isServiceMode()){
					ClusterNode.getInstance().sendChat(peer.getDisplayName(),
							peersString, message, controlMessage);
				}
			}
		}
	}
	
	/**
	 * Routes like peer-mode onMessage, but the sender, text and raw bytes come ready from the
	 * cluster message; it never calls ClusterNode.sendChat, so nothing is sent back to the
	 * cluster.
	 */
	public void onClusterMessage(ChatMessage chatMessage){
		if(logger.isDebugEnabled()){
			logger.debug("received cluster chat message");
		}
		String sender = chatMessage.getSender();
		String receiver = chatMessage.getReceiver();
		String message = chatMessage.getTopic();
		byte[] controlMessage  = chatMessage.getPayload();
	
			if (receiver == null) {
				return;
			}
			if(logger.isDebugEnabled()){
				logger.debug("peersString:" + receiver);
			}
			if (receiver.equals("*")) {// 公聊
				notifyListeners(sender, message, "*");
				// Unlike onMessage, this public relay excludes neither the local peer nor the
				// sender.
				if (ClientSettings.getInstance().isAutoReconnect()) {
					PeerInfo[] peers = PeerInfo.snapshotPeers();
					for (int i = 0; i < peers.length; i++) {
						PeerInfo p = peers[i];
						if (p == null || !p.isEnabled()) {
							continue;
						}
							MessageSender
									.send(p.getMacAddress(), controlMessage);
							if(logger.isDebugEnabled()){
								logger.debug("cluster send chat room message to :"+p);
							}
						
					}
				} else { // 不再转发
					return;
				}
			}
			String[] f = receiver.split(";");
			PeerInfo localInfo = PeerInfo.getLocalInfo();
			for (int i = 0; i < f.length; i++) {
				PeerInfo p = PeerInfo.findByName(f[i].trim());
				// Here the sender is excluded by comparing display names rather than PeerInfo
				// objects.
				if (f[i].trim().equals(localInfo.getDisplayName())) {
					notifyListeners(sender, message, receiver);
				} else if (p != null && (!p.getDisplayName().equals(sender))) {// 不会转发发送消息对象
					MessageSender.send(p.getMacAddress(), controlMessage);
					if(logger.isDebugEnabled()){
						logger.debug("send private chat message to :"+p);
						logger.debug("controlInfo :"+controlMessage);
					}
				}
			}
		
	}
}
