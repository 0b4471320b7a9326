/*
 * Shared protocol constants: role and priority codes, a broadcast MAC, and the key strings used to
 * name fields in messages exchanged between client and server. The keys are matched as written,
 * and a few of them use mixed or upper case.
 */
package com.elviro.vpn.common;

public class ProtocolConstants {
	/**
	 * Role codes: the client is 0 and the server is 1. ClientSettings.mode uses the opposite
	 * numbering.
	 */
	public static final int ROLE_CLIENT = 0;
	public static final int ROLE_SERVER = 1;
	/**
	 * Priority levels in rising order from 0 to 2.
	 */
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_NORMAL = 1;
	public static final int PRIORITY_HIGH = 2;

	public static final byte[] BROADCAST_MAC = new byte[] { 0x00, 0x00, 0x00,
			0x00, 0x00, 0x01 };

	/**
	 * Keys for the virtual network settings a peer receives: address, MTU, DNS address, gateway,
	 * metric and netmask.
	 */
	public static final String VIRTUAL_IP = "virtualip";
	public static final String MTU = "mtu";
	public static final String VDNS_IP = "vdnsip";
	public static final String VIRTUAL_GATEWAY = "virtualgateway";
	public static final String VIRTUAL_METRIC = "virtualmetric";
	public static final String VIRTUAL_NETMASK = "virtualnetmask";

	/**
	 * Key under which a list of client routes is carried.
	 */
	public static final String CLIENT_ROUTE_LIST = "clientroutelist";

	/**
	 * Keys that identify a peer by virtual MAC or virtual IP, either as the sender or as the one
	 * being looked up.
	 */
	public static final String SRC_VMAC = "srcvmac";
	public static final String SRC_VIRTUAL_IP = "srcvirtualip";
	public static final String QUERY_VMAC = "queryvmac";

	public static final String ALL_PEERS = "allpeers";
	public static final String PAGES = "pages";

	/**
	 * Keys for the remote and public endpoints, account and login fields, handshake data, target
	 * peers and users, private addresses, NAT type and version.
	 */
	public static final String REMOTE_HOST = "remoteHost";
	public static final String REMOTE_PORT = "remotePort";
	public static final String PUBLIC_HOST = "publichost";
	public static final String PUBLIC_PORT = "publicport";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String FULL_NAME = "fullname";
	public static final String EMAIL = "email";
	public static final String LOGIN_CODE = "logincode";
	public static final String LOGIN_REASON = "loginreason";
	public static final String HANDSHAKE_DATA = "handshakedata";
	public static final String HANDSHAKE_ADDRESS = "handshakeaddress";
	public static final String HANDSHAKE_PORT = "handshakeport";
	public static final String TARGET_VMAC = "targetvmac";
	public static final String TARGET_USERS = "targetusers";
	public static final String PRIVATE_IPS = "privateips";
	public static final String PRIVATE_PORT = "privateport";
	public static final String NAT_TYPE = "nattype";
	public static final String VERSION = "version";
	/**
	 * These two keys are the same strings as the standard Java system property names for the OS
	 * version and name.
	 */
	public static final String OS_VERSION = "os.version";
	public static final String OS_NAME = "os.name";

	public static final String PROTOCOL = "protocol";
	public static final String BRIDGE_IP = "bridgeip";

	public static final String MODE = "mode";
	public static final String FORCE_LOGIN = "forcelogin";

	/**
	 * Keys for chat, heartbeat timing, transfer speeds, connection life, compression, license type
	 * and return code.
	 */
	public static final String CHAT_MESSAGE = "chatmessage";
	public static final String HEARTBEAT = "heartbeat";
	public static final String TIMESTAMP = "timestamp";
	public static final String DOWNLOAD_SPEED = "downloadspeed";
	public static final String UPLOAD_SPEED = "uploadspeed";
	public static final String CONNECTION_LIFE = "connectionLife";
	public static final String LIFE_RI = "lifeRI";
	public static final String COMPRESSION = "compression";
	public static final String LICENSE_TYPE = "licenseType";
	public static final String RETURN_CODE = "returncode";
	/**
	 * IPv4 wildcard address.
	 */
	public static final String ANY_ADDRESS = "0.0.0.0";
	public static final String IMEI = "IMEI";

}
