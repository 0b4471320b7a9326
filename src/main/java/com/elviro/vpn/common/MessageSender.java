package com.elviro.vpn.common;

import app.cluster.ClusterNode;
import app.dradevio.UsbChallengeAuth;
import app.logging.LogConfig;
import app.net3.DatagramTransport;
import app.net3.NetUtils;
import app.net3.UdpSender;

import com.elviro.common.ByteUtils;
import com.elviro.common.DelimitedParams;
import com.elviro.common.OsDetector;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserAdmin;
import com.elviro.vpn.server.UserRepository;

import features.FeatureFlags;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import net.soltezo.RouteEntry;
import net.soltezo.RouteManager;

import org.apache.log4j.Logger;

import persistence.DataStore;

/**
 * The control protocol of the VPN. A control message travels in the tunnel like an Ethernet
 * frame: bytes 0-5 hold ProtocolConstants.BROADCAST_MAC, the address of the VPN engine itself
 * (no station has it), bytes 6-11 the MAC address of the peer the message comes from, bytes 12-13
 * the message type (big-endian) and the rest the control info, "key=value" pairs (the keys of
 * ProtocolConstants) separated by commas, in UTF-8.
 * <p>
 * A client logs in (LOGIN) with its user name and password; the server checks them against the
 * user store and the access list and answers (LOGIN_REPLY) with a code (1, or negative with the
 * reason) and the settings of the virtual network. Clients send heartbeats, which the server
 * answers; the server tells its clients about the other peers (PEER_INFO, PEER_OFFLINE), and in
 * xnat mode clients that know each other's addresses exchange frames directly after a handshake.
 * The other types go to UsbChallengeAuth (500-504) or to the registered listeners (98, 111-115,
 * 300).
 */
public class MessageSender {
	private static Logger logger = LogConfig.getLogger(MessageSender.class);

	public static final int LOGIN = 100;
	public static final int LOGIN_REPLY = 101;
	public static final int LOGOUT = 102;
	public static final int HEARTBEAT = 103;
	public static final int HEARTBEAT_REPLY = 104;
	public static final int PEER_INFO = 105;
	public static final int PEER_OFFLINE = 106;
	public static final int QUERY_PEER = 107;
	public static final int HANDSHAKE = 108;
	public static final int REGISTER = 110;
	public static final int REGISTERED = 111;

	/** Login codes: 1 is success. */
	public static final int WRONG_PASSWORD = -1;
	public static final int BLOCKED = -2;
	public static final int ALREADY_LOGGED_IN = -3;
	public static final int OLD_VERSION = -4;
	public static final int REPLACED = -6;
	public static final int NOT_REGISTERED = -7;

	private static final int HEADER_LENGTH = 14;

	/** Free bytes in front of a message sent, for the transports' own marks (as with frames). */
	private static final int HEAD_ROOM = 50;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Milliseconds between heartbeats; a server takes it from its settings, a client from the server. */
	public static int heartbeatInterval = 30000;

	/** Milliseconds of silence after which a peer (or, for a client, the server) counts as gone. */
	public static long heartbeatTimeout = 120000;

	private static List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

	private static Map<String, Long> queriedMacs = Collections.synchronizedMap(new HashMap<String, Long>());

	private static final Object loginLock = new Object();

	public static void register(MessageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void addListener(MessageListener listener) {
		register(listener);
	}

	// ---------------------------------------------------------------- message layout

	private static byte[] buildMessage(byte[] sourceMac, int type, String controlInfo) {
		byte[] body = (controlInfo == null ? "" : controlInfo).getBytes(UTF8);
		byte[] message = new byte[HEADER_LENGTH + body.length];
		System.arraycopy(ProtocolConstants.BROADCAST_MAC, 0, message, 0, 6);
		if (sourceMac != null && sourceMac.length >= 6) {
			System.arraycopy(sourceMac, 0, message, 6, 6);
		}
		message[12] = (byte) (type >> 8);
		message[13] = (byte) type;
		System.arraycopy(body, 0, message, HEADER_LENGTH, body.length);
		return message;
	}

	/**
	 * Whether the datagram payload at offset is a control message rather than an Ethernet frame.
	 */
	public static boolean isProtocolPacket(byte[] data, int offset) {
		return data != null && offset >= 0 && data.length >= offset + HEADER_LENGTH
				&& ByteUtils.rangeEquals(data, offset, ProtocolConstants.BROADCAST_MAC, 0, 6);
	}

	/**
	 * Whether the payload at offset is a heartbeat or its answer.
	 */
	public static boolean isPingPacket(byte[] data, int offset) {
		if (!isProtocolPacket(data, offset)) {
			return false;
		}
		int type = ((data[offset + 12] & 0xff) << 8) | (data[offset + 13] & 0xff);
		return type == HEARTBEAT || type == HEARTBEAT_REPLY;
	}

	private static void append(StringBuilder info, String key, Object value) {
		if (value != null) {
			// a comma would end the value
			info.append(key).append('=').append(String.valueOf(value).replace(',', ';')).append(',');
		}
	}

	private static String value(String info, String key, String defaultValue) {
		return DelimitedParams.getString(info, key, defaultValue, ",");
	}

	private static int intValue(String info, String key, int defaultValue) {
		try {
			return Integer.parseInt(value(info, key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static byte[] macValue(String info, String key) {
		String hex = value(info, key, "");
		return hex.length() == 12 ? ByteUtils.hexToBytes(hex) : null;
	}

	// ---------------------------------------------------------------- sending

	private static boolean deliver(byte[] message, InetAddress address, int port, DatagramTransport dt) {
		if (address == null || port <= 0) {
			return false;
		}
		byte[] buffer = new byte[HEAD_ROOM + message.length];
		System.arraycopy(message, 0, buffer, HEAD_ROOM, message.length);
		return UdpSender.sendPacket(buffer, HEAD_ROOM, message.length, address, port, dt, true);
	}

	private static byte[] localMac() {
		return PeerInfo.getLocalInfo().getMacAddress();
	}

	/**
	 * Sends a message from the local peer; returns the message.
	 */
	public static byte[] send(InetAddress address, int port, int type, String controlInfo, DatagramTransport dt) {
		byte[] message = buildMessage(localMac(), type, controlInfo);
		deliver(message, address, port, dt);
		return message;
	}

	public static byte[] sendTo(InetAddress address, int port, int type, String controlInfo, DatagramTransport dt) {
		return send(address, port, type, controlInfo, dt);
	}

	/**
	 * Sends a message on behalf of the peer "from" (its MAC address heads the message); a null
	 * transport means the local peer's.
	 */
	public static byte[] send(PeerInfo from, InetAddress address, int port, int type, String controlInfo,
			DatagramTransport dt) {
		byte[] message = buildMessage(from.getMacAddress(), type, controlInfo);
		deliver(message, address, port, dt);
		return message;
	}

	public static byte[] sendMessage(PeerInfo from, InetAddress address, int port, int type, String controlInfo,
			DatagramTransport dt) {
		return send(from, address, port, type, controlInfo, dt);
	}

	/**
	 * Sends a message of the peer to its gateway (a client's server). A server's local peer has no
	 * gateway: the message is only built.
	 */
	public static byte[] send(PeerInfo from, int type, String controlInfo) {
		return send(from, from.getGatewayAddress(), from.getTimeout(), type, controlInfo, from.getConnection());
	}

	/**
	 * Passes a message on, unchanged, to the peer with that MAC address.
	 */
	public static void send(byte[] mac, byte[] message) {
		PeerInfo peer = PeerInfo.findByMac(mac);
		if (peer != null && !peer.isLocal()) {
			deliver(message, peer.getRemoteAddress(), peer.getRemotePort(), peer.getConnection());
		}
	}

	/**
	 * Asks the server for a new account (the registration form: username, password, email,
	 * fullname, address).
	 */
	public static void send(Properties newAccountForm) {
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		send(localPeer, REGISTER, DelimitedParams.toDelimitedString(newAccountForm));
	}

	/**
	 * Answers a login with a code and its reason.
	 */
	public static void sendReply(byte[] mac, int code, String reason, DatagramPacket packet, DatagramTransport dt) {
		StringBuilder info = new StringBuilder();
		append(info, ProtocolConstants.LOGIN_CODE, code);
		append(info, ProtocolConstants.LOGIN_REASON, reason);
		send(packet.getAddress(), packet.getPort(), LOGIN_REPLY, info.toString(), dt);
		if (code < 0) {
			logger.warn("Login from " + NetUtils.toHexString(mac) + " at " + packet.getAddress().getHostAddress() + "/"
					+ packet.getPort() + " refused: " + reason);
		}
	}

	/**
	 * Sends the local user's login to the server. Without a user name (a client that is only
	 * registering an account) nothing is sent.
	 */
	public static void sendLogin(boolean compress) {
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		if (localPeer.getDisplayName().equals("")) {
			logger.info("No user name: the client does not log in.");
			return;
		}
		StringBuilder info = new StringBuilder();
		append(info, ProtocolConstants.USERNAME, localPeer.getDisplayName());
		append(info, ProtocolConstants.PASSWORD, localPeer.getExtraInfo());
		append(info, ProtocolConstants.VERSION, localPeer.getInterfaceName());
		append(info, ProtocolConstants.OS_NAME, localPeer.getDnsServer());
		append(info, ProtocolConstants.OS_VERSION, localPeer.getDns());
		append(info, ProtocolConstants.PROTOCOL, localPeer.getProtocol());
		append(info, ProtocolConstants.PRIVATE_IPS, localAddresses(localPeer.getNicName()));
		append(info, ProtocolConstants.PRIVATE_PORT, localPeer.getVpnPort());
		append(info, ProtocolConstants.MODE, localPeer.getMtu());
		append(info, ProtocolConstants.FORCE_LOGIN, ClientSettings.getInstance().isForceLogin());
		append(info, ProtocolConstants.COMPRESSION, compress);
		if (logger.isDebugEnabled()) {
			logger.debug("Login to " + localPeer.getGatewayAddress() + "/" + localPeer.getTimeout());
		}
		send(localPeer, LOGIN, info.toString());
	}

	public static void sendLogout() {
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		send(localPeer, LOGOUT, ProtocolConstants.USERNAME + "=" + localPeer.getDisplayName());
	}

	static void sendHeartbeat() {
		send(PeerInfo.getLocalInfo(), HEARTBEAT, ProtocolConstants.TIMESTAMP + "=" + System.currentTimeMillis());
	}

	/**
	 * After the USB key's challenge is answered, the login is sent again.
	 */
	public static void onDradeVioPassed() {
		sendLogin(ClientSettings.getInstance().isCompressEnabled());
	}

	/**
	 * The addresses of this machine other than the virtual device's, for a direct link from a
	 * peer on the same network.
	 */
	private static String localAddresses(String virtualDevice) {
		StringBuilder addresses = new StringBuilder();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp() || nic.isLoopback() || nic.getName().equals(virtualDevice)) {
					continue;
				}
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						addresses.append(address.getHostAddress()).append(';');
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e);
		}
		return addresses.toString();
	}

	/**
	 * Relays a broadcast frame to the peers (PeerBroadcaster), except the one it came from.
	 */
	public static void sendBroadcast(byte[] buffer, int offset, int length, byte[] senderMac) {
		ThreadPoolHolder.getPool().execute(new PeerBroadcaster(buffer, offset, length, senderMac));
	}

	/**
	 * A frame is for an unknown station: the server is asked who has that address, at most every
	 * 10 s per address.
	 */
	public static void handleUnknownMac(byte[] mac) {
		String key = NetUtils.toHexString(mac);
		long now = System.currentTimeMillis();
		Long last = queriedMacs.get(key);
		if (last != null && now - last.longValue() < 10000) {
			return;
		}
		if (queriedMacs.size() > 1000) {
			queriedMacs.clear();
		}
		queriedMacs.put(key, Long.valueOf(now));
		sendWake(mac);
	}

	/**
	 * Asks the server for the details of the peer with that MAC address.
	 */
	public static void sendWake(byte[] mac) {
		send(PeerInfo.getLocalInfo(), QUERY_PEER, ProtocolConstants.QUERY_VMAC + "=" + NetUtils.toHexString(mac));
	}

	/**
	 * Asks the server for the details of all its peers.
	 */
	public static void sendWakeAll() {
		send(PeerInfo.getLocalInfo(), QUERY_PEER, ProtocolConstants.ALL_PEERS + "=true");
	}

	/**
	 * The "xnat" setting: "simple" (the default) sends every frame through the server (0); any
	 * other mode lets clients that reach each other exchange frames directly (1).
	 */
	public static int parseXnatMode(String mode) {
		return mode == null || mode.trim().equalsIgnoreCase("simple") ? 0 : 1;
	}

	static boolean isL2tp(PeerInfo peer) {
		return peer.getProtocol() != null && peer.getProtocol().toLowerCase().indexOf("l2tp") >= 0;
	}

	/**
	 * A client of this server that takes control messages (L2TP clients do not).
	 */
	private static boolean isVpnClient(PeerInfo peer) {
		return peer != null && !peer.isLocal() && peer.isActive() && peer.isEnabled() && peer.isClient()
				&& !isL2tp(peer);
	}

	private static String describePeer(PeerInfo peer) {
		StringBuilder info = new StringBuilder();
		append(info, ProtocolConstants.USERNAME, peer.getDisplayName());
		append(info, ProtocolConstants.SRC_VMAC, NetUtils.toHexString(peer.getMacAddress()));
		append(info, ProtocolConstants.SRC_VIRTUAL_IP, peer.getBoundHostAddress());
		append(info, ProtocolConstants.REMOTE_HOST, peer.getRemoteHost());
		append(info, ProtocolConstants.REMOTE_PORT, peer.getRemotePort());
		append(info, ProtocolConstants.PRIVATE_IPS, peer.getTag());
		append(info, ProtocolConstants.PRIVATE_PORT, peer.getVpnPort());
		append(info, ProtocolConstants.MODE, peer.getMtu());
		append(info, ProtocolConstants.PROTOCOL, peer.getProtocol());
		append(info, ProtocolConstants.VERSION, peer.getInterfaceName());
		append(info, ProtocolConstants.OS_NAME, peer.getDnsServer());
		append(info, ProtocolConstants.OS_VERSION, peer.getDns());
		return info.toString();
	}

	/**
	 * Tells the client "to" about "peer".
	 */
	public static void sendPeerInfo(PeerInfo to, PeerInfo peer) {
		send(to.getRemoteAddress(), to.getRemotePort(), PEER_INFO, describePeer(peer), to.getConnection());
	}

	/**
	 * Tells every other client of this server that the peer is online (with its details) or gone.
	 */
	public static void broadcastPeer(PeerInfo peer, boolean online) {
		byte[] message = online ? buildMessage(localMac(), PEER_INFO, describePeer(peer)) : buildMessage(localMac(),
				PEER_OFFLINE, ProtocolConstants.SRC_VMAC + "=" + NetUtils.toHexString(peer.getMacAddress()));
		PeerInfo[] peers = PeerInfo.snapshotPeers();
		for (int i = 0; i < peers.length; i++) {
			if (peers[i] != peer && isVpnClient(peers[i])) {
				deliver(message, peers[i].getRemoteAddress(), peers[i].getRemotePort(), peers[i].getConnection());
			}
		}
	}

	/**
	 * A peer of another cluster node came or went: the clients of this node are told.
	 */
	public static void sendPeerStatus(PeerInfo peer, boolean online) {
		broadcastPeer(peer, online);
	}

	// ---------------------------------------------------------------- receiving

	/**
	 * Handles one control message (the whole message, from its first byte).
	 */
	public static void receiveLinkPacket(PeerInfo localPeer, byte[] message, DatagramPacket packet,
			DatagramTransport receivedFrom) {
		if (message == null || message.length < HEADER_LENGTH) {
			return;
		}
		int type = ((message[12] & 0xff) << 8) | (message[13] & 0xff);
		byte[] mac = ByteUtils.copyRange(message, 6, 6);
		String info = new String(message, HEADER_LENGTH, message.length - HEADER_LENGTH, UTF8);
		if (logger.isDebugEnabled()) {
			logger.debug("Message " + type + " from " + NetUtils.toHexString(mac) + ": " + info);
		}
		try {
			if (type >= 500 && type <= 504) {
				UsbChallengeAuth.getInstance().handleMessage(type, mac, info, message, packet, receivedFrom);
			} else if (localPeer.isClient()) {
				receiveAsClient(localPeer, type, mac, info, message, packet, receivedFrom);
			} else {
				receiveAsServer(localPeer, type, mac, info, message, packet, receivedFrom);
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	private static void notifyListeners(int type, byte[] mac, String info, byte[] message, DatagramPacket packet) {
		for (MessageListener listener : listeners) {
			try {
				listener.onMessage(type, mac, info, message, packet);
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
	}

	private static void receiveAsServer(PeerInfo localPeer, int type, byte[] mac, String info, byte[] message,
			DatagramPacket packet, DatagramTransport from) {
		if (ClientSettings.getInstance().isUsbKeyEnabled()
				&& !UsbChallengeAuth.getInstance().handleMessage(type, mac, info, message, packet, from)) {
			return;
		}
		if (type == LOGIN) {
			handleLogin(localPeer, mac, info, packet, from);
			return;
		}
		if (type == REGISTER) {
			handleRegistration(localPeer, mac, info, packet, from);
			return;
		}
		PeerInfo peer = PeerInfo.findByMac(mac);
		if (peer == null || peer.isLocal()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Message " + type + " from a peer that is not logged in: " + NetUtils.toHexString(mac));
			}
			return;
		}
		peer.touch();
		switch (type) {
		case LOGOUT:
			logger.info(peer.getDisplayName() + " logged out.");
			PeerInfo.removePeer(peer);
			broadcastPeer(peer, false);
			break;
		case HEARTBEAT:
			if (peer.getRemotePort() != packet.getPort() || !packet.getAddress().equals(peer.getRemoteAddress())) {
				// Not from the address of the peer's login: unanswered, so a client whose NAT gave it
				// a new public address logs in again from there (HeartbeatSender).
				break;
			}
			send(packet.getAddress(), packet.getPort(), HEARTBEAT_REPLY, info, from);
			break;
		case QUERY_PEER:
			answerQuery(peer, info);
			break;
		default:
			notifyListeners(type, mac, info, message, packet);
		}
	}

	private static String storedPassword(User user) {
		String password = user.getPassword() == null ? null : PasswordEncryptor.getInstance().decryptIfPrefixed(user.getPassword());
		// the client sends commas as semicolons (see append)
		return password == null ? null : password.replace(',', ';');
	}

	private static boolean isOutdated(String version) {
		ClientSettings settings = ClientSettings.getInstance();
		String minVersion = settings.getMinClientVersion();
		try {
			return settings.isForceUpgrade() && OsDetector.compareVersion(version, minVersion) < 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static void handleLogin(PeerInfo localPeer, byte[] mac, String info, DatagramPacket packet,
			DatagramTransport from) {
		String name = value(info, ProtocolConstants.USERNAME, "");
		String version = value(info, ProtocolConstants.VERSION, "");
		User user = UserRepository.findUser(name);
		if (user == null || !value(info, ProtocolConstants.PASSWORD, "").equals(storedPassword(user))) {
			sendReply(mac, WRONG_PASSWORD, "The user name or the password is not correct.", packet, from);
			return;
		}
		if (VpnManager.getInstance().isBlocked(name)) {
			sendReply(mac, BLOCKED, "The access list of the server refuses the user \"" + name + "\".", packet, from);
			return;
		}
		if (isOutdated(version)) {
			sendReply(mac, OLD_VERSION, "Please update the client to version "
					+ ClientSettings.getInstance().getMinClientVersion() + " or later.", packet, from);
			return;
		}
		PeerInfo peer;
		synchronized (loginLock) {
			PeerInfo old = PeerInfo.findByName(name);
			if (old != null && !old.isLocal() && !ByteUtils.arrayEquals(old.getMacAddress(), mac)) {
				if (!Boolean.valueOf(value(info, ProtocolConstants.FORCE_LOGIN, "false")).booleanValue()) {
					sendReply(mac, ALREADY_LOGGED_IN, "The user \"" + name + "\" is logged in already.", packet, from);
					return;
				}
				logger.info("A new login of " + name + " replaces the old one.");
				send(old.getRemoteAddress(), old.getRemotePort(), LOGIN_REPLY, ProtocolConstants.LOGIN_CODE + "="
						+ REPLACED + "," + ProtocolConstants.LOGIN_REASON + "=The user logged in elsewhere.",
						old.getConnection());
				PeerInfo.removePeer(old);
				broadcastPeer(old, false);
			}
			peer = PeerInfo.findByMac(mac);
			if (peer != null && peer.isLocal()) {
				logger.warn("A client uses the MAC address of this server: " + NetUtils.toHexString(mac));
				return;
			}
			if (peer != null && !name.equals(peer.getDisplayName())) {
				PeerInfo.removePeer(peer);
				broadcastPeer(peer, false);
			}
			peer = PeerInfo.getOrCreateByMac(mac);
			peer.setUserName(name);
			peer.setRemoteHost(packet.getAddress().getHostAddress());
			peer.setRemotePort(packet.getPort());
			peer.setConnection(from);
			peer.setBoundAddress(user.getIp());
			peer.setInterfaceName(version);
			peer.setDnsServer(value(info, ProtocolConstants.OS_NAME, ""));
			peer.setDns(value(info, ProtocolConstants.OS_VERSION, ""));
			peer.setProtocol(value(info, ProtocolConstants.PROTOCOL, "udp"));
			peer.setTag(value(info, ProtocolConstants.PRIVATE_IPS, ""));
			peer.setVpnPort(intValue(info, ProtocolConstants.PRIVATE_PORT, 0));
			peer.setMtu(intValue(info, ProtocolConstants.MODE, 0));
			peer.setEnabled(true);
			peer.setAutoAddress(false);
			peer.setKeepAlive(true);
			peer.setActive(true);
			peer.touch();
			peer.setState(1);
		}

		StringBuilder reply = new StringBuilder();
		append(reply, ProtocolConstants.LOGIN_CODE, 1);
		append(reply, ProtocolConstants.VIRTUAL_IP, user.getIp());
		append(reply, ProtocolConstants.VIRTUAL_NETMASK, localPeer.getNetmask());
		append(reply, ProtocolConstants.VIRTUAL_GATEWAY, localPeer.getDescription());
		append(reply, ProtocolConstants.VIRTUAL_METRIC, localPeer.getTimeoutSeconds());
		append(reply, ProtocolConstants.MTU, ConfigManager.getInt("mtu", TunTap.DEFAULT_MTU));
		append(reply, ProtocolConstants.CLIENT_ROUTE_LIST,
				RouteEntry.toConfigString(ClientSettings.getInstance().getClientRoutes()));
		if (ConfigManager.getBoolean("enableVDNS", false)) {
			append(reply, ProtocolConstants.VDNS_IP, localPeer.getServerAddress());
		}
		append(reply, ProtocolConstants.HEARTBEAT, heartbeatInterval / 1000);
		append(reply, ProtocolConstants.BRIDGE_IP, localPeer.getBoundHostAddress());
		append(reply, ProtocolConstants.PUBLIC_HOST, packet.getAddress().getHostAddress());
		append(reply, ProtocolConstants.PUBLIC_PORT, packet.getPort());
		append(reply, ProtocolConstants.VERSION, localPeer.getInterfaceName());
		append(reply, ProtocolConstants.COMPRESSION,
				Boolean.valueOf(value(info, ProtocolConstants.COMPRESSION, "false")).booleanValue()
						&& FeatureFlags.getInstance().isCompressEnabled());
		append(reply, ProtocolConstants.CONNECTION_LIFE, FeatureFlags.getInstance().getConnectionLife());
		append(reply, ProtocolConstants.LICENSE_TYPE, FeatureFlags.getInstance().getLicenseInfo().getLicenseType());
		send(packet.getAddress(), packet.getPort(), LOGIN_REPLY, reply.toString(), from);

		PeerInfo[] peers = PeerInfo.snapshotPeers();
		for (int i = 0; i < peers.length; i++) {
			if (peers[i] != peer && !peers[i].isLocal() && !peers[i].getDisplayName().equals("")) {
				sendPeerInfo(peer, peers[i]);
			}
		}
		broadcastPeer(peer, true);
		EventMessage.postEvent(3);
		if (ClientSettings.getInstance().isServiceMode()) {
			ClusterNode.getInstance().notifyPeerOnline(peer, true);
		}
		logger.info(name + " logged in from " + packet.getAddress().getHostAddress() + "/" + packet.getPort()
				+ ", virtual address " + user.getIp());
	}

	/**
	 * A new account from the network, when the server allows it
	 * ("allowRegisterNewAccountFromNetwork"): the answer is REGISTERED or a refused login.
	 */
	private static void handleRegistration(PeerInfo localPeer, byte[] mac, String info, DatagramPacket packet,
			DatagramTransport from) {
		Properties form = DelimitedParams.parseProperties(info);
		String name = form.getProperty(ProtocolConstants.USERNAME, "");
		if (!localPeer.isLocked()) {
			sendReply(mac, NOT_REGISTERED, "This server does not take new accounts from the network.", packet, from);
			return;
		}
		if (name.equals("") || UserRepository.findUser(name) != null) {
			sendReply(mac, NOT_REGISTERED, "The user name \"" + name + "\" can't be used.", packet, from);
			return;
		}
		try {
			UserAdmin.getInstance().addUser(form, false);
			User user = UserRepository.findUser(name);
			user.setEmail(form.getProperty(ProtocolConstants.EMAIL, ""));
			user.setFullname(form.getProperty(ProtocolConstants.FULL_NAME, ""));
			user.setAddress(form.getProperty("address", ""));
			DataStore.update(user);
		} catch (Exception e) {
			logger.error(e, e);
			sendReply(mac, NOT_REGISTERED, "The account can't be created.", packet, from);
			return;
		}
		logger.info("New account from the network: " + name);
		send(packet.getAddress(), packet.getPort(), REGISTERED, ProtocolConstants.USERNAME + "=" + name, from);
	}

	private static void answerQuery(PeerInfo requester, String info) {
		if (Boolean.valueOf(value(info, ProtocolConstants.ALL_PEERS, "false")).booleanValue()) {
			PeerInfo[] peers = PeerInfo.snapshotPeers();
			for (int i = 0; i < peers.length; i++) {
				if (peers[i] != requester && !peers[i].isLocal() && !peers[i].getDisplayName().equals("")) {
					sendPeerInfo(requester, peers[i]);
				}
			}
			return;
		}
		byte[] mac = macValue(info, ProtocolConstants.QUERY_VMAC);
		if (mac == null) {
			return;
		}
		PeerInfo peer = PeerInfo.findByMac(mac);
		if (peer != null && !peer.isLocal()) {
			sendPeerInfo(requester, peer);
		} else if (ClientSettings.getInstance().isServiceMode()) {
			ClusterNode.getInstance().queryVelneTra(mac);
		}
	}

	private static void receiveAsClient(PeerInfo localPeer, int type, byte[] mac, String info, byte[] message,
			DatagramPacket packet, DatagramTransport from) {
		boolean fromServer = packet.getPort() == localPeer.getTimeout() && packet.getAddress() != null
				&& packet.getAddress().equals(localPeer.getGatewayAddress());
		if (fromServer) {
			rememberServer(mac, packet, from);
		}
		switch (type) {
		case LOGIN_REPLY:
			if (fromServer) {
				handleLoginReply(localPeer, mac, info, packet);
			}
			break;
		case HEARTBEAT_REPLY:
			if (fromServer) {
				HeartbeatSender.getInstance().onAnswer();
			}
			break;
		case PEER_INFO:
			if (fromServer) {
				handlePeerInfo(localPeer, info);
			}
			break;
		case PEER_OFFLINE:
			byte[] gone = macValue(info, ProtocolConstants.SRC_VMAC);
			PeerInfo peer = gone == null ? null : PeerInfo.findByMac(gone);
			if (fromServer && peer != null && !peer.isLocal()) {
				PeerInfo.removePeer(peer);
			}
			break;
		case HANDSHAKE:
			handleHandshake(localPeer, mac, info, packet, from);
			break;
		default:
			notifyListeners(type, mac, info, message, packet);
		}
	}

	/**
	 * The client keeps the server as a peer (mode 0), so that messages from it find their sender.
	 */
	private static void rememberServer(byte[] mac, DatagramPacket packet, DatagramTransport from) {
		if (ByteUtils.arrayEquals(mac, ProtocolConstants.BROADCAST_MAC)) {
			return;
		}
		PeerInfo server = PeerInfo.getOrCreateByMac(mac);
		if (server.isLocal()) {
			return;
		}
		server.setMode(0);
		if (!packet.getAddress().equals(server.getRemoteAddress())) {
			server.setRemoteHost(packet.getAddress().getHostAddress());
		}
		server.setRemotePort(packet.getPort());
		server.setConnection(from);
		server.setActive(true);
		server.touch();
	}

	private static void handleLoginReply(PeerInfo localPeer, byte[] serverMac, String info, DatagramPacket packet) {
		ClientSettings settings = ClientSettings.getInstance();
		int code = intValue(info, ProtocolConstants.LOGIN_CODE, WRONG_PASSWORD);
		if (code < 0) {
			String reason = value(info, ProtocolConstants.LOGIN_REASON, "");
			logger.warn("The server refused the login: " + reason);
			localPeer.setActive(false);
			settings.setConnectionState(2);
			EventMessage.postEventWithDetail(10, -1, reason, code == ALREADY_LOGGED_IN ? Integer.valueOf(-1) : null);
			return;
		}
		settings.setForceLogin(false);
		HeartbeatSender.getInstance().onLogin();
		if (localPeer.isActive()) {
			return;
		}
		localPeer.setExtraData(serverMac);
		localPeer.setBoundAddress(value(info, ProtocolConstants.VIRTUAL_IP, ""));
		localPeer.setNetmask(value(info, ProtocolConstants.VIRTUAL_NETMASK, localPeer.getNetmask()));
		localPeer.setDescription(value(info, ProtocolConstants.VIRTUAL_GATEWAY, null));
		localPeer.setTimeoutSeconds(intValue(info, ProtocolConstants.VIRTUAL_METRIC, 30));
		localPeer.setServerAddress(value(info, ProtocolConstants.VDNS_IP, localPeer.getServerAddress()));
		String publicHost = value(info, ProtocolConstants.PUBLIC_HOST, "");
		if (!publicHost.equals("")) {
			localPeer.setRemoteHost(publicHost);
			localPeer.setRemotePort(intValue(info, ProtocolConstants.PUBLIC_PORT, 0));
		}
		int heartbeat = intValue(info, ProtocolConstants.HEARTBEAT, 0);
		if (heartbeat > 0) {
			heartbeatInterval = heartbeat * 1000;
			heartbeatTimeout = 4L * heartbeatInterval;
		}
		int mtu = intValue(info, ProtocolConstants.MTU, 0);
		if (mtu > 0 && mtu != TunTap.getInstance().getMtu()) {
			TunTap.getInstance().setMtu(mtu);
		}
		TunDeviceFactory.getInstance().start();
		RouteManager.installClientRoutes(value(info, ProtocolConstants.CLIENT_ROUTE_LIST, ""));
		localPeer.setActive(true);
		localPeer.setState(1);
		settings.setConnectionState(1);
		settings.setCompressEnabled(Boolean.valueOf(value(info, ProtocolConstants.COMPRESSION, "false")).booleanValue());
		settings.setRetryDelay(DelimitedParams.getLong(info, ProtocolConstants.CONNECTION_LIFE, 0));
		settings.setAuthType(value(info, ProtocolConstants.LICENSE_TYPE, ""));
		if (settings.getLastHeartbeat() == 0) {
			settings.setLastHeartbeat(System.currentTimeMillis());
		}
		logger.info("Logged in as \"" + localPeer.getDisplayName() + "\", virtual address "
				+ localPeer.getBoundHostAddress() + "/" + localPeer.getNetmask());
		EventMessage.postEvent(1);
		EventMessage.postEventWithDetail(10, 1, null, null);
	}

	private static void handlePeerInfo(PeerInfo localPeer, String info) {
		byte[] mac = macValue(info, ProtocolConstants.SRC_VMAC);
		if (mac == null || ByteUtils.arrayEquals(mac, localPeer.getMacAddress())) {
			return;
		}
		PeerInfo peer = PeerInfo.getOrCreateByMac(mac);
		if (peer.isLocal()) {
			return;
		}
		String name = value(info, ProtocolConstants.USERNAME, "");
		peer.setUserName(name);
		peer.setBoundAddress(value(info, ProtocolConstants.SRC_VIRTUAL_IP, ""));
		String host = value(info, ProtocolConstants.REMOTE_HOST, "");
		if (!host.equals("")) {
			peer.setRemoteHost(host);
		}
		peer.setRemotePort(intValue(info, ProtocolConstants.REMOTE_PORT, 0));
		peer.setTag(value(info, ProtocolConstants.PRIVATE_IPS, ""));
		peer.setVpnPort(intValue(info, ProtocolConstants.PRIVATE_PORT, 0));
		peer.setMtu(intValue(info, ProtocolConstants.MODE, 0));
		peer.setProtocol(value(info, ProtocolConstants.PROTOCOL, "udp"));
		peer.setInterfaceName(value(info, ProtocolConstants.VERSION, ""));
		peer.setDnsServer(value(info, ProtocolConstants.OS_NAME, ""));
		peer.setDns(value(info, ProtocolConstants.OS_VERSION, ""));
		peer.setAutoAddress(VpnManager.getInstance().isBlocked(name));
		peer.setActive(true);
		peer.touch();
		EventMessage.postEvent(3);
		if (localPeer.getMtu() == 1 && peer.getMtu() == 1 && !peer.isConnected() && isUdp(localPeer)
				&& isUdp(peer)) {
			sendHandshake(peer, "request");
		}
	}

	private static boolean isUdp(PeerInfo peer) {
		return peer.getProtocol() != null && peer.isUdp();
	}

	/**
	 * Tries the peer's public address and its private ones.
	 */
	private static void sendHandshake(PeerInfo peer, String kind) {
		String info = ProtocolConstants.HANDSHAKE_DATA + "=" + kind;
		send(peer.getRemoteAddress(), peer.getRemotePort(), HANDSHAKE, info, null);
		String[] addresses = peer.getTag() == null ? new String[0] : peer.getTag().split(";");
		for (int i = 0; i < addresses.length; i++) {
			try {
				if (!addresses[i].trim().equals("")) {
					send(InetAddress.getByName(addresses[i].trim()), peer.getVpnPort(), HANDSHAKE, info, null);
				}
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}

	/**
	 * A handshake that arrives proves the address it came from: frames for that peer go there
	 * directly from now on.
	 */
	private static void handleHandshake(PeerInfo localPeer, byte[] mac, String info, DatagramPacket packet,
			DatagramTransport from) {
		PeerInfo peer = PeerInfo.findByMac(mac);
		if (peer == null || peer.isLocal() || localPeer.getMtu() != 1 || peer.isAutoAddress()) {
			return;
		}
		if (!peer.isConnected() || peer.getWeight() != packet.getPort()
				|| !packet.getAddress().equals(peer.getEffectiveAddress())) {
			peer.setReplyAddress(packet.getAddress());
			peer.setWeight(packet.getPort());
			peer.setState(1);
			logger.info("Direct link to " + peer.getDisplayName() + " at " + packet.getAddress().getHostAddress() + "/"
					+ packet.getPort());
		}
		peer.touch();
		if ("request".equals(value(info, ProtocolConstants.HANDSHAKE_DATA, ""))) {
			send(packet.getAddress(), packet.getPort(), HANDSHAKE, ProtocolConstants.HANDSHAKE_DATA + "=reply", from);
		}
	}
}
