/*
 * Runs the virtual network from start to stop. startVpn reads the configuration on a background
 * thread, fills the local PeerInfo from it and opens the tun/tap device. startService then creates
 * the UDP listener, registers the poll tasks and starts two forwarding threads. TapReadThread
 * reads Ethernet frames from the device and sends them over UDP to a peer, to the server gateway
 * or as a broadcast. LinkReadThread drains the queue the listener fills, passes protocol packets
 * to MessageSender, and writes data frames into the device or relays them to another peer. Both
 * threads share the singleton's localPeer and tunTap until stopVpnInternal clears their running
 * flags and tears everything down.
 */
package com.elviro.vpn.common;

import features.FeatureFlags;

import config.AppLifecycle;

import status.PeerStatusQuery;

import com.elviro.common.ByteUtils;
import com.elviro.common.CommonUtils;
import com.elviro.common.ExtendedProperties;
import com.elviro.common.DelimitedParams;
import com.elviro.common.OsDetector;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.server.SecurityHandler;
import com.elviro.vpn.server.ServerStatusPoller;

import app.cli.CliServer2;
import app.cluster.ClusterNode;
import app.ddns.DynDnsClient;
import app.l2tp.message.L2tpUserInfoHandler;
import app.l2tp2.L2tpService;
import app.logging.LogConfig;
import mactable.MacPeerTableHolder;
import app.net3.DatagramTransport;
import app.net3.NetUtils;
import app.net3.PacketQueue;
import app.net3.RateThrottle;
import transport.UdpListenerFactory;
import app.net3.UdpListenerThread;
import app.net3.UdpSender;
import app.peer.MacAddress;
import app.peer.MacPeerTable;
import app.peer.UpnpMapper;
import app.server.AccessControlServer;
import compress.CleverCompress;
import i18n.Messages;
import net.jalvovik.DatagramHolder;
import net.soltezo.RouteManager;
import connector.ServerConnector;
import threads.ThreadPool;
import vpn.pptp.PptpServerManager;

import java.net.BindException;
import java.net.DatagramPacket;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * core vpn controller
 * 
 */
public final class VpnController {
	protected static Logger logger = LogConfig
			.getLogger(VpnController.class);

	/**
	 * Device handle shared by both forwarding threads; every read and write in this class uses
	 * channel 0.
	 */
	private TunTap tunTap = null;

	/**
	 * Reassigned from PeerInfo.getLocalInfo() in startService and initVpn, so the threads always
	 * work on the current local record.
	 */
	private PeerInfo localPeer = null;

	/**
	 * Created on the first getInstance call, which also tunes busySleep and waitSleep before
	 * construction.
	 */
	private static VpnController instance = null;

	/**
	 * When false, initVpn prepares the device but never calls startService, so no listener, poll
	 * tasks or forwarding threads start.
	 */
	private static boolean autoStart = true;

	private static int udpPort = 9028;

	/**
	 * Count of consecutive empty tap reads that TapReadThread allows before sleeping 1 ms;
	 * getInstance replaces the default per OS.
	 */
	private static int busySleep = 20;

	/**
	 * Count of consecutive empty queue polls that LinkReadThread allows before blocking up to 1000
	 * ms on the queue.
	 */
	private static int waitSleep = 10;

	/**
	 * Pool that runs protocol packets off the reading thread on hosts that are neither in client
	 * mode nor MIPS.
	 */
	private static ThreadPool linkDispatcher = ThreadPoolHolder.getPool();

	/**
	 * Holds up to 10000 datagrams; the UDP listener built in startService fills it and
	 * LinkReadThread drains it.
	 */
	protected PacketQueue receiveQueue = new PacketQueue(10000,
			"Incoming Packet(udp) receive queue");

	protected VpnController() {
		tunTap = TunTap.getInstance();
		localPeer = PeerInfo.getLocalInfo();
	}

	// create upload thread
	private void startUploadThread() {
		// Overwrites uploadThread without stopping the old one; the exception path calls this from
		// inside the exiting thread to replace itself.
		uploadThread = new TapReadThread();
		uploadThread.start();
	}

	// create download thread
	private void startDownloadThread() {
		downloadThread = new LinkReadThread();
		downloadThread.start();
	}

	/**
	 * Mark the start time.
	 */
	public static void markStartTime() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Print the time elapsed since last call markStartTime().
	 */
	public static void printElapsed() {
		endTime = System.currentTimeMillis();
		// Uses the static startTime from markStartTime; for example, start 1000 and end 1250 print
		// "elapse:250" (milliseconds).
		System.out.println("elapse:" + (endTime - startTime));
	}

	/**
	 * Clears earlier tasks first so that repeated starts never register duplicates. A client (mode
	 * 1) gets only the heartbeat monitor and sender. A server gets the monitor plus the DDNS
	 * updater, the peer status query and the server status poller.
	 */
	public void startPollTask() {
		if (logger.isDebugEnabled()) {
			logger.debug("Start poll task");
		}
		ServerConnector.getInstance().clearTasks();
		ServerConnector.getInstance().addTask(HeartbeatMonitor.getInstance());
		if (PeerInfo.getLocalInfo().getMode() == 1) {
			ServerConnector.getInstance().addTask(HeartbeatSender.getInstance());
		} else {
			ServerConnector.getInstance().addTask(DdnsUpdater.getInstance());
			ServerConnector.getInstance().addTask(PeerStatusQuery.collect());
			ServerConnector.getInstance().addTask(ServerStatusPoller.getPollTask());
		}
	}

	// start service intl
	private void startService() throws Exception {
		// Trace is switched off on start; stopVpnInternal switches it back on.
		ClientSettings.getInstance().setTraceEnabled(false);
		localPeer = PeerInfo.getLocalInfo();
		// A blank listener address means the settings were reset, so startService returns before
		// creating a listener or threads and startVpn ends with nothing running.
		if (localPeer.getVpnAddress() == null || localPeer.getVpnAddress().trim().equals("")) {
			logger.warn("Local peer information is reseted.");
			return;
		}
		String vpnAddr = localPeer.getVpnAddress().toUpperCase();
		// The address is tested after upper-casing, so "protocol=tls,port=443" also matches "TLS";
		// the SSL properties must be set before the listener is created.
		if (vpnAddr.indexOf("SSL") >= 0 || vpnAddr.indexOf("TLS") >= 0) {
			SslSetup.initSslJavaProperties();
		}
		UdpListenerThread udpListenerThread = null;

		try {
			// In client mode both listener flags are forced true. On a server they come from the
			// cluster and compression feature flags.
			udpListenerThread = UdpListenerFactory.getInstance().createListener(receiveQueue,
					localPeer.getVpnAddress(), ClientSettings.getInstance()
							.isClientMode() ? true : FeatureFlags.getInstance()
							.isClusterEnabled(),
					ClientSettings.getInstance().isClientMode() ? true : FeatureFlags.getInstance()
							.isCompressEnabled());
		} catch (Exception e) {
			// A bind failure builds a message naming the configured localPort (default "25000"),
			// sets connection state 12 and posts an event. Every failure is rethrown, so initVpn's
			// catch logs it and calls stopVpn.
			if (e instanceof BindException) {
				String msg = Messages.lookup("vpn", "localPortBindError")
						+ ConfigManager.getValueOrDefault(
								"localPort", "25000");
				ClientSettings.getInstance().setConnectionState(12);
				EventMessage.postEventWithDetail(10, -1,
						msg, null);
			}
			throw e;
		}
		// Stores the OS name and version on the local peer through setDnsServer and setDns.
		localPeer.setDnsServer(OsDetector.getOsName());
		localPeer.setDns(OsDetector.getOsVersion());
		if (localPeer.isClient()) {

			// Client only: the listener's socket and its actual bound port become the local peer's
			// connection and vpn port. Sends through localPeer.getConnection() therefore share the
			// listener socket.
			localPeer.setConnection(udpListenerThread.getSocket());
			localPeer.setVpnPort(udpListenerThread.getSocket().getLocalPort());

			// The protocol is read from the "protocol" entry of the same listener string that was
			// bound above.
			String protocol = DelimitedParams.getString(
					localPeer.getVpnAddress(), "protocol");
			localPeer.setProtocol(protocol);
		}

		// start heartbeat
		startPollTask();
		// the profile requests and answers (111-115) and the peers' private addresses (98)
		L2tpUserInfoHandler.getInstance();

		if (logger.isDebugEnabled()) {
			logger.debug("process incoming tun data");
		}
		// process received data from vpn interface
		startUploadThread();
		if (logger.isDebugEnabled()) {
			logger.debug("process incoming link data");
		}
		// process received link data
		startDownloadThread();

		// send login information to server
		if (localPeer.isClient()) {
			// The login goes out after LinkReadThread is running, so the server's replies arriving
			// on receiveQueue already have a consumer.
			MessageSender.sendLogin(ClientSettings.getInstance().isCompressEnabled());
			if (logger.isDebugEnabled()) {
				logger.debug("send login information to server");
			}
		} else {
			// The flag is written back so that its effective value, default false, is persisted.
			boolean enableVdns = ConfigManager.getBoolean( "enableVDNS", false);
			if (enableVdns) {
				DnsServerManager.getInstance().start();
			}
			ConfigManager.setBoolean( "enableVDNS", enableVdns);
			
			// Only a server marks itself state 1 here; a client becomes active later through the
			// login exchange.
			localPeer.setState(1);
			EventMessage.postEvent(3);
			RouteManager.applySettings();
			// PPTP starts only on macOS, with the "pptp" feature present and supportPPTP enabled
			// in the configuration.
			if (OsDetector.isMac() && FeatureFlags.getInstance().hasFeature("pptp") && ConfigManager.getBoolean( "supportPPTP", false)) {
				PptpServerManager.getInstance().start();
			}
			if (FeatureFlags.getInstance().isSecureServer()) {
				AccessControlServer.setSecurityHandler(new SecurityHandler());
				AppLifecycle.startProxy(10000);
			}
			if (FeatureFlags.getInstance().isL2tpEnabled() && L2tpService.isL2tpEnabled()) {
				L2tpService.startService(5000);
			}

			if (CliServer2.isCliEnabled())
				CliServer2.startInBackground();
			UpnpMapper.startIfEnabled();
			// Clustering runs only on a non-client service: start the node, announce the local
			// peer, then request a status sync, in that order.
			if (!ClientSettings.getInstance().isClientMode() && ClientSettings.getInstance().isServiceMode()) {
				ClusterNode.getInstance().startCluster();
				ClusterNode.getInstance().broadcastLocalPeer();
				ClusterNode.getInstance().requestPeerStatusSync();
			}
		}
	}

	/**
	 * Restart all VPN service
	 */
	public void restart() {
		// stopVpn runs synchronously; after a 3 s pause startVpn returns at once because
		// initialisation runs on its own thread.
		stopVpn();
		logger.info("Ready to restart all VPN service.");
		CommonUtils.sleep(3000);
		startVpn();
	}

	/**
	 * Counts frames that pass the peer lookup in LinkReadThread. When it exceeds 10 the current
	 * peer's created time is refreshed and the count resets, so every 11th frame refreshes.
	 */
	private int infoCheckCount = 0;

	public void fetchPublicIp() {
		// The lookup runs on its own thread so the network call never blocks the caller, and only
		// when no remote host is known yet.
		if (PeerInfo.getLocalInfo().getRemoteHost() == null) {
			Thread thread = new Thread() {
				public void run() {
					String publicIp = DynDnsClient.getInstance().fetchIp(false);
					// The remote host is updated and event 19 posted only for a non-null IP that
					// differs from the stored one.
					if (publicIp != null
							&& !publicIp.equals(PeerInfo.getLocalInfo()
									.getRemoteHost())) {
						logger.info("Your public IP: " + publicIp);
						PeerInfo.getLocalInfo().setRemoteHost(publicIp);
						EventMessage.postEvent(19);
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * shut down all vpn service
	 */
	public void stopVpn() {
		stopVpnInternal(false);
	}

	/**
	 * Teardown order: logout and route removal, thread flags, connectors, peer table, listener,
	 * device, then peers and events. debugMode is stored in ClientSettings before anything stops.
	 */
	public void stopVpnInternal(boolean debugMode) {
		logger.info("Begin to stop VPN...");
		ClientSettings.getInstance().setTraceEnabled(true);
		ClientSettings.getInstance().setDebugMode(debugMode);
		if (logger.isDebugEnabled())
			logger.debug("reset VPN");
		int retries = 10;
		// Only an active client logs out; the 50 ms pause gives the logout time to leave before
		// routes are removed.
		if (PeerInfo.getLocalInfo().isClient() && PeerInfo.getLocalInfo().isActive()) {
			MessageSender.sendLogout();
			CommonUtils.sleep(50);
			RouteManager.clearRoutes();
		}
		// The threads are only signalled, not joined; each exits at its next check of running.
		if (uploadThread != null && uploadThread.active) {
			uploadThread.setRunning(false);
		}
		if (downloadThread != null && downloadThread.active) {
			downloadThread.setRunning(false);
		}

		PeerInfo.getLocalInfo().setActive(false);
		logger.info("Stop VPN task.");
		ServerConnector.getInstance().stopSending();
		ServerConnector.getInstance().stopReceiving();
		MacPeerTableHolder.getInstance().stop();
		UdpListenerFactory.getInstance().stop();
		logger.info("Close virtual device.");
		tunTap.closeDevice();
		TunDeviceFactory.getInstance().stop();

		logger.info("Clean all peers.");
		PeerInfo.removeAllPeers();
		EventMessage.postEvent(4);
		EventMessage.postEvent(6);

		if (OsDetector.isMac() && ConfigManager.getBoolean( "supportPPTP", false)) {
			PptpServerManager.getInstance().stop();
		}
		// Non-client hosts also stop the proxy when the "proxyCenter" feature is present, then
		// pause 1 s.
		if (!ClientSettings.getInstance().isClientMode()) {
			if (FeatureFlags.getInstance().hasFeature("proxyCenter")) {
				AppLifecycle.stopProxy();
			}
			CommonUtils.sleep(1000);
		}
		System.gc();
	}

	// start vpn service
	public void startVpn() {
		// Each call takes a fresh Properties snapshot, so a restart picks up changed settings.
		Properties initProps = ConfigManager.getProperties();
		initVpn(initProps);
	}

	// init vpn for the specified configuration
	private void initVpn(final Properties initProps) {
		// All initialisation runs on a new thread and startVpn returns immediately. The finally
		// block posts event 20001 after every outcome, including early returns and failures,
		// pairing it with event 20000.
		Thread initJob = new Thread(new Runnable() {
			public void run() {
				try {
					if (logger.isDebugEnabled())
						logger.debug("init vpn");
					EventMessage.postEvent(20000);
					ClientSettings.getInstance().loadListeners(initProps);
					ClientSettings.initClientRoutes();
					ClientSettings.getInstance().setLoginRequired(ConfigManager.getBoolean("fixUDPBroadcast", true));
					EventMessage.postEventWithDetail(
							0, -999, "", null);
					ExtendedProperties params = new ExtendedProperties(initProps);
					TunTap tunTap = TunTap.getInstance();
					// The tap provider is chosen before the device-reinit check that may rely on
					// it.
					tunTap.tapProvider = TunTap.selectTapProvider();
					if (TunDeviceFactory.getInstance().needsReinit(initProps)) {
						TunDeviceFactory.getInstance().init();
					}

					localPeer = PeerInfo.getLocalInfo();
					String versionName = Messages.lookup("about", "versionNumber");
					String versionNum = params.getProperty("versionNum");
					// A non-blank versionNum in the configuration overrides the bundled version
					// string, with a warning; either value is stored through setInterfaceName.
					if (versionNum == null || versionNum.trim().equals("")) {
						localPeer.setInterfaceName(versionName);						
					} else {
						logger.warn("Use version number in configuration file:"+versionNum+". But the real version:"+versionName);
						localPeer.setInterfaceName(versionNum);
					}

					// On Windows the device property is taken as is, even when null. Elsewhere the
					// name must start with "tap", otherwise "tap" is used, so "tun0" becomes
					// "tap".
					if (OsDetector.isWindows()) {
						localPeer.setNicName(params
								.getProperty("device"));
					} else {
						String tapName = params
								.getProperty("device");
						if (tapName != null && tapName.startsWith("tap")) {
							localPeer.setNicName(tapName);
						} else {
							logger.warn("The default device name: tap");
							localPeer.setNicName("tap");
						}
					}
					if (ClientSettings.getInstance().isClientMode()) {
						localPeer.setBoundAddress(params.getProperty(
								"localVirtualAddress",
								"0.0.0.0"));
					} else {
						localPeer.setBoundHost(params.getProperty(
								"localVirtualAddress",
								"192.168.137.1"));
					}
					localPeer.setNetmask(params.getProperty(
							"virtualNetworkMask",
							"255.255.255.0"));
					// This listener string is what startService later checks for blankness,
					// SSL/TLS and the protocol entry.
					localPeer.setVpnAddress(params.getProperty(
							"multiListener",
							"protocol=UDP,port=25000"));
					localPeer.setRetries(params.getInt(
							"globalFlowControl", 0));
					localPeer.setLocked(params.getBoolean(
							"allowRegisterNewAccountFromNetwork",
							false));
					String symmetryKey = ConfigManager.getEncryptedValue(
							"symmetricKey", null);

					// Only a configured key reaches SecureDatagramSocket.setXorKey, as UTF-8
					// bytes, and is then written back through setEncryptedValue; without one
					// nothing is set here.
					if (symmetryKey != null) {
						app.net3.SecureDatagramSocket
								.setXorKey(symmetryKey.getBytes("UTF-8"));
						ConfigManager.setEncryptedValue(
								"symmetricKey", symmetryKey);
					}

					// compressData equal to 1 disables compression; any other value, including the
					// default 0, enables it.
					if (ConfigManager
							.getInt("compressData", 0) == 1) {
						CleverCompress.setCompressionEnabled(false);
					} else {
						CleverCompress.setCompressionEnabled(true);
					}
					// Mode 1 means client and 0 means server; TapReadThread and startPollTask
					// branch on these values.
					localPeer.setMode(ClientSettings.getInstance().isClientMode() ? 1
							: 0);
					if (!localPeer.isClient()) {
						ClientSettings.getInstance().setAutoReconnect(
								ConfigManager.getBoolean(
										"allowClientToClient",
										true));
						// The heartbeat has a floor of 30 s; the timeout is four intervals. A
						// configured 10 becomes 30, giving 30000 ms and 120000 ms; 45 gives 45000
						// ms and 180000 ms. The long cast keeps the multiplication from
						// overflowing int.
						int heartbeat = ConfigManager.getInt(
								"heartbeat", 30);
						if (heartbeat < 30) {
							heartbeat = 30;
						}
						MessageSender.heartbeatInterval = heartbeat * 1000;
						MessageSender.heartbeatTimeout = (long) MessageSender.heartbeatInterval * 4;
						ConfigManager.removeValue("heartbeart");
						ConfigManager.setValue(
								"heartbeat", "" + heartbeat);

						localPeer
								.setDescription(params
										.getProperty("virtualGateway",
												null));
						localPeer.setTimeoutSeconds(params.getInt(
								"virtualMetric", 30));
					}
					// A client stores remoteHost. It stores remotePort (default 10001) through
					// setTimeout, which the threads later use as the gateway port, and the parsed
					// xnat mode (default "simple") through setMtu.
					if (localPeer.getMode() == 1) {
						localPeer
								.setHostName(params
										.getProperty("remoteHost"));
						// client
						localPeer.setTimeout(params
								.getInt("remotePort",
										10001));
						localPeer
								.setMtu(MessageSender.parseXnatMode(params
										.getProperty("xnat",
												"simple")));
					}
					// The configured name is resolved to the real device. A Windows server
					// persists the result, and if the name changed it stops and restarts the VPN,
					// ending this thread because the restart runs a fresh init thread.
					String oldDev = localPeer.getNicName();
					String realDev = TunDeviceFactory.getInstance()
							.resolveDeviceName(oldDev, false);
					EventMessage.postEvent(0);
					localPeer.setNicName(realDev);
					TunTap.getInstance().setDeviceName(realDev);
					if (!localPeer.isClient() && OsDetector.isWindows()) {
						ConfigManager
								.setValue(
										"device", localPeer
												.getNicName());
						if (!oldDev.equals(realDev)) {
							logger.warn("Restart VPN Server(Detect Device cause it )");
							logger.warn("Old device name:" + oldDev);
							logger.warn("New device name:" + realDev);
							stopVpn();
							startVpn();
							return;
						}
					}
					if (logger.isDebugEnabled())
						logger.debug("localinfo dev:" + localPeer.getNicName());
					// On Solaris the device is started before its MAC is read, with a 200 ms
					// pause.
					if (OsDetector.isSolaris()) {
						TunDeviceFactory.getInstance().start();
						CommonUtils.sleep(200);
					}
					/*
					 * Get the MAC address of this machine
					 */
					byte[] data = new byte[6];
					// A negative result aborts initialisation after a fatal log without calling
					// stopVpn; the finally block still posts 20001.
					int result = tunTap.getMacAddress(data, 0);
					if (result < 0) {
						logger
								.fatal("Get MAC address error!Please the core log for detail information.");
						return;
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Local Mac Address:"
								+ NetUtils.toHexString(data));
					}

					localPeer.setMacAddress(data);
					if (logger.isDebugEnabled()) {
						logger.debug("LocalInfo:" + localPeer);
					}
					if (!localPeer.isClient()) {
						if (ConfigManager.getBoolean( "enableVDNS", false)) {
							localPeer.setServerAddress(ConfigManager
										.getValueOrDefault(
												"vdnsAddress",
												"127.0.0.1"));
						} else {
							localPeer.setServerAddress("127.0.0.1");
						}
						boolean quickStart = false;
						if (OsDetector.isWindows()) {
							quickStart = ConfigManager.getBoolean(
									"quickStart", true);
							ConfigManager.setBoolean(
									"quickStart", quickStart);
						}
						if (quickStart) {
							// start VPN service now
							TunDeviceFactory.getInstance().startQuick();
						} else {
							// start VPN service now
							TunDeviceFactory.getInstance().start();
						}
					}
					if (autoStart)
						startService();
				} catch (Exception e) {
					logger.error(e, e);
					stopVpn();
				} finally {
					EventMessage.postEvent(20001);
				}
			}
		});
		initJob.start();
	}

	// process received data from vpn interface
	private TapReadThread uploadThread = null;

	// Process received data from network link
	private LinkReadThread downloadThread = null;

	// process received data from vpn interface
	private class TapReadThread extends Thread {
		/**
		 * Cleared through setRunning by stopVpnInternal; every loop in run checks it.
		 */
		private boolean running = true;

		/**
		 * True only while run executes; stopVpnInternal tests it before signalling the thread.
		 */
		protected boolean active = false;

		private RateThrottle uploadStats = null;

		public TapReadThread() {
			uploadStats = RateThrottle.getInstance("upload");
		}

		public void run() {
			try {
				active = true;
				int idleCounter = 0;
				setPriority(Thread.MAX_PRIORITY);
				// Frames are read at offset 50, leaving header room in front, so at most 1600 - 50
				// = 1550 bytes of frame fit.
				final int buffer_size = 1600;
				byte[] buf = new byte[buffer_size];
				int kernel_header_len = 50;

				int max_data_len = buffer_size - kernel_header_len;
				int data_length = 0;
				while (running) {
					byte[] buffer = new byte[buffer_size];
					// A client reads nothing until its local peer becomes active, checking every
					// 10 ms.
					while (ClientSettings.getInstance().isClientMode() && !localPeer.isActive() && running) {
						try {
							sleep(10);
						} catch (InterruptedException ie) {

						}
					}
					// Zero means no frame was ready. Once more than busySleep empty reads pass,
					// the thread sleeps 1 ms; with 50 on Linux the 51st empty read sleeps, while
					// Windows yields between sleeps. A negative result also leaves this loop and
					// reaches the error branch.
					while (running) {
						data_length = tunTap.readTun(0, buffer, kernel_header_len, max_data_len);
						if (data_length == 0) {
							idleCounter++;
							if (idleCounter > busySleep) {
								sleep(1);
								idleCounter = 0;
							} else {
								if (OsDetector.isWindows())
									yield();
							}
						} else {
							idleCounter = 0;
							break;
						}
					}
					if (!running) {
						return;
					}

					if (data_length > 0) {
						// Each successful read calls releaseRef and each read error calls
						// acquireRef on the device.
						TunTap.getInstance().releaseRef();
						uploadStats.throttle(data_length);
						boolean packetDone = false;
						// In an Ethernet frame the destination MAC is the first 6 bytes and the
						// source MAC the next 6, both counted from the 50-byte offset.
						byte[] dstMac = ByteUtils.copyRange(buffer,
								kernel_header_len, 6);
						if (logger.isDebugEnabled()) {
							byte[] tmpBuf = ByteUtils.copyRange(buffer,
									kernel_header_len + 6, 6);
							logger.debug("src:"
									+ NetUtils.toHexString(tmpBuf) + "  dst:"
									+ NetUtils.toHexString(dstMac));
						}

						// Broadcast destinations and those with the magic prefix take the
						// broadcast branch below.
						if (NetUtils.isBroadcast(dstMac)
								|| NetUtils.hasMagicPrefix(dstMac)) {
							packetDone = true;
						}

						if (logger.isDebugEnabled()
								&& NetUtils.hasMagicPrefix(dstMac)) {
							logger.debug("tap device send multicast package:"
									+ ByteUtils.toDelimitedString(dstMac));
						}

						if (!packetDone) {
							PeerInfo peer = null;

							// A server sends each frame straight to the peer owning the
							// destination MAC, searching PeerInfo first and MacPeerTable second.
							// Frames for unknown MACs are dropped, and continue skips the client
							// logic.
							if (localPeer.getMode() == 0) {
								peer = PeerInfo.findByMac(dstMac);
								if (peer == null) {
									peer = MacPeerTable.getByBytes(dstMac);
								}
								if (peer != null) {
									UdpSender.send(buffer, kernel_header_len,
											data_length, peer
													.getRemoteAddress(), peer
													.getRemotePort(), peer
													.getConnection());
									if (logger.isDebugEnabled()) {
										logger.debug("Found TAP Data  should be sent to :"
												+ peer.getRemoteAddress()
												+ "/"
												+ peer.getRemotePort());
									}

								}
								continue;
							}

							// With mode value 1 stored in mtu, a client looks up destinations
							// other than its extraData. Unknown ones go to handleUnknownMac, and
							// peer stays null for every other case.
							if (localPeer.getMtu() == 1
									&& !ByteUtils.arrayEquals(localPeer.getExtraData(),
											dstMac)) {
								peer = PeerInfo.findByMac(dstMac);
								if (peer == null) {
									peer = MacPeerTable.getByBytes(dstMac);
								}
								if (peer == null) {
									MessageSender.handleUnknownMac(dstMac);
								}
							}
							// A direct send needs a connected client peer with a remote address
							// and uses its effective address, getWeight as port and client
							// session. Every other frame goes to the gateway at the getTimeout
							// port.
							if (peer != null && peer.isClient()
									&& peer.getRemoteAddress() != null
									&& peer.isConnected()) {
								if (logger.isDebugEnabled()) {
									logger.debug("Found TAP Data  should be sent to peer directly:"
											+ peer.getEffectiveAddress()
											+ "/"
											+ peer.getWeight());
								}

								UdpSender.send(buffer, kernel_header_len,
										data_length,
										peer.getEffectiveAddress(), peer
												.getWeight(), peer
												.getClientSession());

							} else {
								if (logger.isDebugEnabled()) {
									logger.debug("Found TAP Data  should be sent to server:"
											+ localPeer.getGatewayAddress()
											+ "/"
											+ localPeer.getTimeout());
								}
								UdpSender.send(buffer, kernel_header_len,
										data_length, localPeer
												.getGatewayAddress(), localPeer
												.getTimeout(), localPeer
												.getConnection());
							}
						} else {
							// is broadcast, send to all users
							if (ClientSettings.getInstance()
									.isLoginRequired()) {
								if (localPeer.getBoundAddress() != null)
									NetUtils.rewriteSourceIp(buffer,
											kernel_header_len, data_length,
											localPeer.getBoundAddress()
													.getAddress());
							}
							// A client broadcasts to all peers itself only when isReady; otherwise
							// it sends the frame to the gateway. A server always broadcasts.
							if (localPeer.isClient()) {
								if (localPeer.isReady()) {
									if (logger.isDebugEnabled()) {
										logger.debug("Found TAP Brodcast Data  should be sent to all peer,becuase server is down");
									}
									MessageSender.sendBroadcast(buffer,
											kernel_header_len, data_length,
											null);
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("Found TAP Brodcast Data  should be sent to server:"
												+ localPeer.getGatewayAddress()
												+ "/"
												+ localPeer.getTimeout());
									}
									UdpSender.send(buffer, kernel_header_len,
											data_length, localPeer
													.getGatewayAddress(),
											localPeer.getTimeout(), localPeer
													.getConnection());
								}

							} else {
								MessageSender.sendBroadcast(buffer,
										kernel_header_len, data_length, null);
							}
						}
					} else {
						// A read error while running posts event 8 and backs off 1 s, then the
						// loop continues.
						if (running) {
							logger.error("Read TAP error!Please see the core log");
							TunTap.getInstance().acquireRef();
							EventMessage
									.postEventWithDetail(
											8,
											-1,
											"Read TAP error!Please see the core log.",
											null);
							try {
								sleep(1000);
							} catch (InterruptedException e1) {
							}
						}
					}
				}
			} catch (Exception ex) {
				// After any exception the thread waits 3 s and, unless stopped, starts a
				// replacement that takes over uploadThread; finally clears this thread's active
				// flag.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				logger.error("TAP Data Monitor thread exit on exception", ex);
				if (running) {
					startUploadThread();
				}

			} finally {
				active = false;
			}
		}

		public void setRunning(boolean running) {
			this.running = running;
		}
	}

	private class ReceivedPacketTask implements Runnable {
		private PeerInfo peer;
		private byte[] payload;
		private DatagramPacket packet;
		DatagramTransport receivedFrom;

		/**
		 * The payload is taken with copyRange when the task is built, before it is queued on
		 * linkDispatcher.
		 */
		public ReceivedPacketTask(PeerInfo peer, byte[] buffer, int offset,
				int length, DatagramPacket packet, DatagramTransport receivedFrom) {
			this.peer = peer;
			this.payload = ByteUtils.copyRange(buffer, offset, length);
			this.packet = packet;
			this.receivedFrom = receivedFrom;
		}

		public void run() {
			MessageSender.receiveLinkPacket(peer, payload, packet, receivedFrom);
		}
	}

	private class LinkReadThread extends Thread {
		private boolean running = true;

		protected boolean active = false;

		private RateThrottle downloadStats = null;

		public LinkReadThread() {
			downloadStats = RateThrottle.getInstance("download");
		}

		public void run() {
			// In non-client proxy mode reading waits, checking once a second, until isClusterPeer
			// is true or the thread is stopped.
			active = true;
			setPriority(Thread.MAX_PRIORITY);
			int offset = 0;
			int idleCounter = 0;
			String remoteHost = null;
			if (ClientSettings.getInstance().isProxyEnabled() && !ClientSettings.getInstance().isClientMode()) {
				while (!ClientSettings.getInstance().isClusterPeer() && running) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
					if (logger.isDebugEnabled()) {
						logger.debug("Wait for GUI start up.");
					}
				}
			}
			try {
				while (running) {
					// An empty poll counts toward waitSleep; with 3, the 4th empty poll blocks up
					// to 1000 ms in waitFor and the count resets.
					DatagramHolder wrapper = (DatagramHolder) receiveQueue
							.poll();
					if (wrapper == null) {
						idleCounter++;
						if (idleCounter > waitSleep) {
							receiveQueue.waitFor(1000);
							idleCounter = 0;
						}
						continue;
					}
					DatagramPacket dgram = wrapper.getPacket();
					int len = dgram.getLength();
					byte[] tmpData = dgram.getData();
					offset = dgram.getOffset();
					if (logger.isDebugEnabled()) {
						logger.debug("received msg, the length:" + len);
					}
					// Protocol packets never reach the device. Client or MIPS hosts handle them
					// inline; others hand them to linkDispatcher.
					if (MessageSender.isProtocolPacket(tmpData, offset)) {
						if (ClientSettings.getInstance().isClientMode() || OsDetector.isMips()) {
							MessageSender.receiveLinkPacket(localPeer,
									ByteUtils.copyRange(tmpData, offset, len),
									dgram, wrapper.getRouter());
						} else {
							ReceivedPacketTask handler = new ReceivedPacketTask(
									localPeer, tmpData, offset, len,
									dgram, wrapper.getRouter());
							linkDispatcher.execute(handler);
						}
						continue;
					}
					Object impassibleExpression = null;

					// Fewer than 14 bytes cannot hold two MACs and an EtherType (6 + 6 + 2), so
					// such datagrams are dropped with a warning.
					if (len < 14) {
						logger.warn("Received unknown package.The package comes from:"
								+ dgram.getAddress()
								+ "/"
								+ dgram.getPort());
						continue;
					}
					if (udpPort != 9028) {
						sleep(8000);
						EventMessage.postEvent(1001);
					}

					byte[] src = ByteUtils
							.copyRange(tmpData, offset + 6, 6);

					PeerInfo peer = null;

					// A server resolves an unknown source only with the "clientBridge" feature:
					// first a keep-alive MacPeerTable entry, then the sender's address and port,
					// learning any match into the table and dropping the frame when nothing
					// matches. A client does this only for datagrams not from the gateway and
					// never drops them; gateway frames keep peer null.
					peer = PeerInfo.findByMac(src);
					if (peer == null) {
						if (localPeer.isServer()) {
							if (FeatureFlags.getInstance().hasFeature("clientBridge")) {								
								peer = MacPeerTable.getByBytes(src);
								if (peer != null && !peer.isKeepAlive()) {
									if (logger.isDebugEnabled())
										logger.debug("the source peer is invalide. The mac:"+new MacAddress(src));
									peer = null;
								}
								if (peer == null) {
									peer = PeerInfo
											.findPeer(wrapper.getPort(), wrapper
													.getAddress(), true);
									if (peer == null) {
										continue;
									}
									MacPeerTable.putBytes(src, peer);
								}
							} else {								
								continue;
							}
						} else {
							if (localPeer.getTimeout() != wrapper.getPort() || !localPeer.getGatewayAddress().equals(wrapper.getAddress()) ) {
							  peer = MacPeerTable.getByBytes(src);
							  if (peer != null && !peer.isKeepAlive()) {
									if (logger.isDebugEnabled())
										logger.debug("the source peer is invalide. The mac:"+new MacAddress(src));
									peer = null;
								}
							  if (peer == null) {
								 peer = PeerInfo.findPeer(wrapper.getPort(), wrapper.getAddress(), false);
								 if (peer != null) {
									MacPeerTable.putBytes(src, peer);
								 }
							  }
							}
						}
					}
					infoCheckCount++;
					if (infoCheckCount > 10) {
						if (peer != null) {
							peer.updateCreatedTime();
						}
						infoCheckCount = 0;
					}

					// Frames from peers flagged isAutoAddress are refused before any forwarding.
					if (peer != null && peer.isAutoAddress()) {
						if (logger.isDebugEnabled()) {
							logger.debug("deny access from:"
									+ peer.getDisplayName());
						}
						continue;
					}

					byte[] dst = ByteUtils.copyRange(tmpData, offset, 6);

					boolean packetDone = false;
					if (logger.isDebugEnabled()) {
						if (peer != null) {
							logger.debug(peer.getDisplayName());
						}
						logger.debug("Get link data:" + new MacAddress(src));
					}

					// Broadcasts are dropped when the source is itself a broadcast address or
					// echoes the local MAC. A server relays the rest to others, passing src, when
					// isAutoReconnect (from allowClientToClient) is set. The frame is still
					// written locally.
					if (NetUtils.isBroadcast(dst)
							|| NetUtils.hasMagicPrefix(dst)) {
						packetDone = true;
					}

					if (packetDone) {
						if (logger.isDebugEnabled()) {
							logger.debug("Get broadcast.");
						}

						if (NetUtils.isBroadcast(src)) {
							logger.warn("Bad broadcast package.");
							continue;
						}

						if (localPeer.getMacAddress() != null
								&& ByteUtils.arrayEquals(src, localPeer.getMacAddress())) {
							if (logger.isDebugEnabled())
								logger.debug("broadcast echo");
							continue;
						}
						if (!ClientSettings.getInstance().isClientMode()) {

							if (ClientSettings.getInstance()
									.isAutoReconnect()) {
								MessageSender.sendBroadcast(tmpData,
										offset, len, src);
							}
						}
					} else {
						// Frames for the local MAC, and every frame on a client, fall through to
						// the device write. A server relays frames for an active peer found by MAC
						// and skips the local write.
						if (localPeer.getMacAddress() != null
								&& ByteUtils.arrayEquals(localPeer.getMacAddress(), dst)) {
							if (logger.isDebugEnabled()) {
								logger
										.debug("The package just send to me. the package size:"
												+ len);
							}
						} else {
							if (ClientSettings.getInstance()
									.isClientMode()) {
								if (logger.isDebugEnabled()) {
									logger.debug("write tun, the dst mac:"
											+ new MacAddress(dst));
								}				
							} else {
								if (logger.isDebugEnabled()) {									
									logger
											.debug("The package send to others. dst:"
													+ NetUtils
															.toHexString(dst));
								}

								peer = PeerInfo.findByMac(dst);
								if (peer == null) {
									peer = MacPeerTable.getByBytes(dst);
								}
								if (peer != null && peer.isActive()) {
									UdpSender.send(tmpData, offset, len, peer
											.getRemoteAddress(), peer
											.getRemotePort(), peer
											.getConnection());
									continue;
								}
							}
						}
					}
					downloadStats.throttle(len);
					int writeLen = tunTap.writeTun(0, tmpData, offset, len);

					// -2 reports a license error and posts event 11. Any other negative result
					// calls acquireRef and posts event 9. Both pause 1 s.
					if (writeLen < 0) {
						if (writeLen == -2) {
							logger.error("License error!Please see the core log.");
							EventMessage.postEventWithDetail(
									11,
									-1,
									"License error!Please see the core log.",
									null);
						} else {
							logger
									.error("Write Device error!Please see the core log.");
							TunTap.getInstance().acquireRef();
							EventMessage
									.postEventWithDetail(
											9,
											-1,
											"Write Device error!Please see the core log.",
											null);
						}
						sleep(1000);
					} else if (len > writeLen) {
						int old = TunTap.getInstance().getMtu();
						int newMtu = old - (len - writeLen);
						logger
								.warn("The current MTU is "
										+ old
										+ ", the MTU should be set to "
										+ newMtu + ".");

						if (!OsDetector.isWindows()) {
							logger
									.info("Now the MTU of virtual network interface is set to "
											+ newMtu
											+ " automatically. Please restart VPN programe make new setting take effect.");
						}
					}

				}
			} catch (Exception ex) {
				// Unlike the upload thread, a replacement starts at once, with no pause, when the
				// thread has not been stopped.
				logger.error("Link Data Monitor thread exit on exception", ex);
				if (running) {
					startDownloadThread();
				}

			} finally {
				active = false;
			}
		}

		public void setRunning(boolean running) {
			this.running = running;
		}
	}

	public PacketQueue getReceiveQueue() {
		return receiveQueue;
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return the controller
	 */
	public static VpnController getInstance() {
		// Tuning runs only on the first call. busySleep defaults to 200 on Windows, 10 on macOS
		// and 50 on Linux, keeping 20 elsewhere. waitSleep defaults to 3 on all three; only
		// busySleep is written back.
		if (instance == null) {
			if (OsDetector.isWindows()) {
				busySleep = ConfigManager.getInt("busySleep", 200);
			}
			if (OsDetector.isMac()) {
				busySleep = ConfigManager.getInt("busySleep", 10);
			}
			if (OsDetector.isLinux()) {
				busySleep = ConfigManager.getInt("busySleep", 50);
			}
			if (OsDetector.isWindows()) {
				waitSleep = ConfigManager.getInt("waitSleep", 3);
			}
			if (OsDetector.isMac()) {
				waitSleep = ConfigManager.getInt("waitSleep", 3);
			}
			if (OsDetector.isLinux()) {
				waitSleep = ConfigManager.getInt("waitSleep", 3);
			}
			ConfigManager.setValue("busySleep", "" + busySleep);
			instance = new VpnController();
		}
		return instance;
	}

	public static int getUdpPort() {
		return udpPort;
	}

	public static void setUdpPort(int udpPort) {
		VpnController.udpPort = udpPort;
	}

	/**
	 * It must be set before the init thread reaches the autoStart check for the value to take
	 * effect.
	 */
	public static void setAutoStart(boolean autostart) {
		VpnController.autoStart = autostart;
	}

	/*
	 * Holds the start time.
	 */
	public static long startTime = 0;

	/*
	 * Holds the end time.
	 */
	public static long endTime = 0;
}
