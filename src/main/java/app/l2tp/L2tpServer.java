/*
 * Runs the L2TP side of a VPN. L2TP packets arrive through an ESP channel on port 1701 and
 * handleMessage dispatches them. It answers control messages (tunnel and call setup, Hello,
 * teardown), then drives PPP negotiation (LCP, PAP or CHAP, IPCP) for data messages. Per-client
 * state lives in L2tpClientSession objects, found by local tunnel id, by IKE security association
 * or by virtual IPv4 address. start must run first: it opens the endpoint and launches a
 * PacketReader thread that carries IPv4 frames from the local network back to clients as PPP.
 * Every reply goes out through sendBytes, addressed to the session's public address and wrapped
 * with its security association.
 */
package app.l2tp;

import app.logging.LogConfig;


import app.nat.L2tpNatServer;

import vpn.esp.EspChannel;
import vpn.esp.EspPacket;
import vpn.esp.EspTestHarness;
import vpn.esp.VirtualEspEndpoint;

import app.ike.SecurityAssociation;

import com.elviro.common.NetworkSettings;
import com.elviro.common.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.Packet;

import net.milenex.ArpProcessor;
import net.milenex.L2tpAdapter;

import app.peer.MacAddress;

import app.user.UserStore;

import shell.CommandRunner;

import ppp.message.AuthPackets;
import ppp.message.ChapResponsePacket;
import ppp.message.EchoPacket;
import ppp.message.IpcpPacket;
import ppp.message.PapRequestPacket;
import ppp.message.PppPacket;

import org.apache.log4j.Logger;

/**
 * Singleton for managing handling of messages received from clients on port 1701.
 */
public final class L2tpServer {
	private static Logger log = LogConfig.getLogger(L2tpServer.class);

	private static final int L2TP_PORT = 1701;

	/**
	 * Builds a control message buffer from a message type plus session state; sendL2tpMessage is
	 * its only user here.
	 */
	private final ChatMessage encoder = ChatMessage.getInstance();

	/**
	 * Set by start. While it is null, sendBytes drops every outgoing packet without error, and
	 * receiveAndHandle fails with an exception that it logs.
	 */
	private EspChannel connection;

	/**
	 * Counters for locally assigned tunnel and call ids. They are advanced only inside the
	 * synchronized nextTunnelId and nextCallId, which keep the ids in 1..0x7FFF.
	 */
	private short tunnelIdCounter;
	private short sessionIdCounter;
	private long randomCookie;

	/**
	 * Created eagerly when the class loads. The constructor does nothing, so no endpoint exists
	 * until start is called.
	 */
	private static L2tpServer instance = new L2tpServer();

	/**
	 * @return the instance
	 */
	public static L2tpServer getInstance() {
		// The session monitor is started on every call, before the shared instance is returned.
		L2tpClientSession.startMonitor();
		return instance;
	}

	private L2tpServer() {

	}

	/**
	 * Synchronized, so packets handed in from different threads are handled one at a time. Control
	 * messages go to the L2TP handlers below. Everything else is read as an L2TP data message
	 * carrying PPP and dispatched by PPP protocol number and code. Any exception from a handler is
	 * logged by the catch at the end, and the packet is dropped.
	 */
	public synchronized void handleMessage(EspPacket packet) {
		try {
			L2tpControlMessage l2tpControlMessage = null;
			if (L2tpControlMessage.isControlMessage(packet.getData(), packet.getOffset())) {
				l2tpControlMessage = new L2tpControlMessage(packet.getData(), packet.getOffset(), packet.getLength());
				L2tpMessageType type = l2tpControlMessage.getType();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("Got control message:").append(l2tpControlMessage).toString());
				}
				L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(l2tpControlMessage.getTunnelId());
				// Only a Start-Control-Connection-Request may arrive without a session, since it
				// is what creates one. This check is also why contextFor can skip its own null
				// check.
				if ((context == null) && !(type == L2tpMessageType.START_CONTROL_CONNECTION_REQUEST)) {
					log.warn(new StringBuilder("Can't find L2TP context for client:").append(packet.getSocketAddress())
							.append("\n").append(context).toString());
					return;
				}

				switch (type) {
				case ZLB:
					if (log.isDebugEnabled()) {
						log.debug("Got L2TP ZLB control message.");
					}
					return;
				case START_CONTROL_CONNECTION_REQUEST:
					handleStartControlConnectionRequest(l2tpControlMessage, packet);
					return;
				case START_CONTROL_CONNECTION_CONNECTED:
					handleStartConnected(l2tpControlMessage);
					return;
				case STOP_CONTROL_CONNECTION_NOTIFICATION:
					handleStopCcn(l2tpControlMessage);
					return;
				case HELLO:
					if (log.isDebugEnabled()) {
						log.debug("Got Hello, sending ZLB");
					}
					// contextFor moves Nr past the Hello, so the ZLB acknowledges it.
					sendL2tpMessage(L2tpMessageType.ZLB, contextFor(l2tpControlMessage));
					return;
				case INCOMING_CALL_REQUEST:
					handleIncomingCallRequest(l2tpControlMessage);
					return;
				case INCOMING_CALL_CONNECTED:
					handleIncomingCallConnected(l2tpControlMessage);
					return;
				case CALL_DISCONNECT_NOTIFY:
					handleCallDisconnectNotify(l2tpControlMessage);
					return;
				default:
					log.warn(new StringBuilder("Got L2TP type: ").append(type).toString());
					return;
				}
			}

			// Data messages are ignored outright while no session is registered.
			if (L2tpClientSession.hasNoClients()) {
				return;
			}
			AuthRequest request = new AuthRequest(packet.getData(), packet.getOffset(), packet.getLength());
			if (request == null) {
				return;
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Got data message:").append(request).toString());
			}

			/*
			 * The L2TP+PPP packet
			 */
			short protocol = request.getPppPacket().getProtocol();
			// This lookup can return null, and only the IPv4 branch checks for it. Case 10, for
			// example, calls heartbeat on it directly, so a null session there throws and is
			// logged by the outer catch.
			L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(request.getTunnelId());
			switch (protocol) {
			case 0x0021:
				// IPv4 is forwarded only for sessions marked active, and the PAP and CHAP handlers
				// set that flag only after the password check passes.
				if ((context == null) || !context.isActive()) {
					log.warn(new StringBuilder("Dropping IPv4 packet from unauthenticated client:")
							.append(packet.getSocketAddress()).toString());
					return;
				}
				sendIpv4Packet((ChapResponsePacket) request.getPppPacket().getPayload(), context, packet);
				return;
			case ((short) 0x8021): /* ip protocol */
				int code = request.getPppPacket().getPayload().getCode();
				switch (code) {
				case 1:/* request */
					handleIpcpRequest(request);
					return;
				case 2:/* ack */
					return;
				default:
					log.warn(new StringBuilder("Got unknown PPP IPCP message: ").append(code & 0xff).toString());
					return;
				}
			case ((short) 0x8057): /* IPv6CP */
				int ipv6cpCode = request.getPppPacket().getPayload().getCode();
				switch (ipv6cpCode) {
				case 1:/* request */
					// An IPv6CP Configure-Request is refused with an LCP Protocol-Reject, telling
					// the client this protocol is not spoken. Code 7, a Code-Reject, is ignored.
					handlePppUnknownProtocol(request);
					return;
				case 7:
					return;
				default:
					log.warn(new StringBuilder("Got unknown PPP IPCP message: ").append(ipv6cpCode & 0xff)
							.toString());
					return;
				}
			case ((short) 0xC021): /* lcp */

				int commmand = request.getPppPacket().getPayload().getCode();
				// LCP codes follow PPP: 5 is Terminate-Request, 9 is Echo-Request, 10 is
				// Echo-Reply (which calls heartbeat on the session), and 12 is Discard-Request,
				// which is dropped.
				switch (commmand) {
				case 1:/* request */
					handleLcpConfigureRequest(request);
					return;
				case 2:/* ack */
					PppPacket result = AuthPackets.negotiateAuth(request);
					return;
				case 3:/* Nak */
					// On a Configure-Nak, negotiateAuth may build a new frame; it is sent only
					// when one is returned.
					result = AuthPackets.negotiateAuth(request);
					if (result != null) {
						sendPppFrame(context, result);
					}
					return;
				case 5:
					sendPppTerminateRequest(request, context);
					return;
				case 9:
					handleLcpEcho(request);
					return;
				case 10:
					context.heartbeat();
					return;
				case 12:
					return;
				default:
					log.warn(new StringBuilder("Got unidentified PPP LCP message: ").append(commmand & 0xff)
							.toString());
					return;
				}
			case ((short) 0x80FD): /* ccp */
				return;
			case ((short) 0xC023): /* authentication PAP */
				handlePapAuthRequest(request);
				return;

			case (short) (0xC223): /* authentication CHAP */
				// CHAP frames are handled by handleLcpTerminateRequest, which verifies the
				// response.
				handleLcpTerminateRequest(request);
				return;
			default:
				log.warn(new StringBuilder("Can't support PPP sub protocol: ")
						.append(ByteUtils.toHex(ByteUtils.shortToBytesBE(protocol), "")).toString());
				return;
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}

	}

	/**
	 * Hands the session to the adapter's outgoing handler only when both its virtual IPv4 address
	 * and virtual MAC are set. A session that never received an address through IPCP is skipped.
	 */
	public void removeContext(L2tpClientSession context) {
		if (context == null) {
			return;
		}
		if ((context.getVirtualAddress() != null) && (context.getVirtualMac() != null)) {
			L2tpAdapter.getInstance().getHandler().handleOutgoing(context);
		}
	}

	/**
	 * Reads a single packet from the endpoint and handles it. Errors are logged here and not
	 * passed to the caller.
	 */
	public void receiveAndHandle() throws Exception {
		try {
			EspPacket packet = connection.readPacket(null);
			handleMessage(packet);
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Resets both id counters, opens the ESP endpoint on port 1701, starts the NAT side outside
	 * debug mode, then starts the reader thread. A failure at any step is logged and the remaining
	 * steps are skipped, which can leave connection null.
	 */
	public void start() {
		try {
			tunnelIdCounter = 0x0001;
			sessionIdCounter = 1;
			connection = new VirtualEspEndpoint<>(L2TP_PORT);
			randomCookie = new Random().nextLong();
			if (!NetworkSettings.isDebugMode()) {
				L2tpNatServer.getInstance().start6();
			}

			Thread packetReader = new PacketReader();
			packetReader.start();

		} catch (Exception e) {
			log.error(e, e);
		}
	}

	public void shutdown() throws Exception {
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * Returns ids 1, 2, ... up to 0x7FFF, then starts over at 1. Example: with the counter at
	 * 0x7FFF the call returns 0x7FFF and resets the counter to 1, so 0x8000, which is negative as
	 * a short, is never handed out.
	 */
	private synchronized short nextTunnelId() {
		short id = tunnelIdCounter++;
		/* wrap around before the counter turns negative */
		if (id == (short) 0x7FFF) {
			tunnelIdCounter = 0x0001;
			id = 0x7FFF;
		}
		return id;
	}

	/**
	 * Same scheme as nextTunnelId, for call (session) ids, with its own counter.
	 */
	private synchronized short nextCallId() {
		short id = sessionIdCounter++;
		/* wrap around before the counter turns negative */
		if (id == (short) 0x7FFF) {
			sessionIdCounter = 1;
			id = 0x7FFF;
		}
		return id;
	}

	/**
	 * @param l2tpControlMessage
	 * @param packet
	 * @throws IOException
	 */
	private void handleStartControlConnectionRequest(L2tpControlMessage l2tpControlMessage, EspPacket packet)
			throws IOException {
		// The payload is the IKE security association the packet arrived under. A second request
		// on an association that already has a session is ignored, so a repeated request does not
		// create a second tunnel.
		SecurityAssociation securityAssociation = (SecurityAssociation) packet.getPayload();
		if (L2tpClientSession.findByTunnel(securityAssociation) != null) {
			log.info("processed the ike session");
			return;
		}

		InetAddress remoteAddress = packet.getAddress();
		int remotePort = packet.getPort();
		// The local id comes from nextTunnelId. The remote id is the Assigned Tunnel ID the peer
		// sent, which later replies use to address the peer.
		L2tpClientSession context = new L2tpClientSession(remoteAddress, remotePort, nextTunnelId(),
				l2tpControlMessage.getAssignedTunnelId());
		context.setTunnel(securityAssociation);

		// Registering before the reply is sent lets the peer's next control message, addressed to
		// the local tunnel id, be found by findByLocalTunnelId.
		L2tpClientSession.register(context);

		// Nr is set to the peer's Ns plus one so the reply acknowledges the request; for example,
		// a request with Ns 0 is acknowledged with Nr 1.
		context.setNr(l2tpControlMessage.getNs() + 1);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Received control connection request from ")
					.append(remoteAddress.getHostAddress()).append(" with tunnel id of ")
					.append(l2tpControlMessage.getAssignedTunnelId()).toString());
			log.debug(new StringBuilder("Assigned local tunnel id :").append(context.getLocalTunnelId()).toString());
		}
		sendL2tpMessage(L2tpMessageType.START_CONTROL_CONNECTION_REPLY, context);
	}

	/**
	 * @param l2tpControlMessage
	 * @throws IOException
	 */
	private void handleStartConnected(L2tpControlMessage l2tpControlMessage) throws IOException {
		// The ZLB acknowledges Start-Control-Connection-Connected, using the Nr that contextFor
		// has just advanced.
		L2tpClientSession context = contextFor(l2tpControlMessage);

		sendL2tpMessage(L2tpMessageType.ZLB, context);
	}

	/**
	 * @param l2tpControlMessage
	 * @throws IOException
	 */
	private void handleIncomingCallRequest(L2tpControlMessage l2tpControlMessage) throws IOException {
		L2tpClientSession context = contextFor(l2tpControlMessage);
		if (log.isDebugEnabled()) {
			log.debug("Got Incoming Call Request, sending Incoming Call Reply");
		}
		// A new local session id is drawn for every Incoming-Call-Request, replacing any id the
		// session already held.
		context.setLocalSessionId(nextCallId());
		/* 14: assigned session id, which the reply and the data messages are addressed to */
		context.setRemoteSessionId(l2tpControlMessage.findAvp((short) 14).getShortValue());

		// Nr stays the peer's Ns + 1, as contextFor stored it, so the reply acknowledges this request.
		context.setNr(l2tpControlMessage.getNs() + 1);
		sendL2tpMessage(L2tpMessageType.INCOMING_CALL_REPLY, context);
	}

	/**
	 * @param l2tpControlMessage
	 * @throws IOException
	 */
	private void handleIncomingCallConnected(L2tpControlMessage l2tpControlMessage) throws IOException {
		L2tpClientSession context = contextFor(l2tpControlMessage);

		if (log.isDebugEnabled()) {
			log.debug("Got ICC, sending ZLB");
		}

		sendL2tpMessage(L2tpMessageType.ZLB, context);
	}

	/**
	 * @param controlMessage
	 * @return the session for the control message.
	 */
	private L2tpClientSession contextFor(L2tpControlMessage controlMessage) {
		// No null check is needed, because every caller runs after handleMessage has confirmed a
		// session exists for this tunnel id. Setting Nr to Ns + 1 here makes the next message sent
		// on the session acknowledge this one.
		L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(controlMessage.getTunnelId());

		context.setNr(controlMessage.getNs() + 1);
		return context;
	}

	private void sendIpv4Packet(ChapResponsePacket chapResponsePacket, L2tpClientSession context, EspPacket packet) {
		if (log.isDebugEnabled()) {
			log.debug("get ip ver 4 packet");
		}
		// The session's security association is replaced with the one this packet arrived under,
		// so replies follow the association the client is currently using.
		context.setTunnel((SecurityAssociation) packet.getPayload());
		// In debug mode the frame goes to the in-process adapter, with an ARP entry added first so
		// the virtual address resolves to the session's virtual MAC. Otherwise the frame is
		// decoded and injected into the NAT frame link.
		if (NetworkSettings.isDebugMode()) {
			byte[] l2Raw = chapResponsePacket.buildFrame(NetworkSettings.getInstance().getMac().getBytes(),
					context.getVirtualMac().getBytes());
			/*
			 * make sure that the client exists in the arp table
			 */
			if (!ArpProcessor.getInstance().hasEntry(context.getVirtualAddress())) {
				ArpProcessor.getInstance().addEntry(context.getVirtualAddress(),
						new MacAddress(context.getVirtualMac().getBytes()));
			}
			DatagramPacket datagramPacket = new DatagramPacket(l2Raw, 0, l2Raw.length);
			datagramPacket.setPort(context.getPortOrDefault());
			datagramPacket.setAddress(context.getPublicAddress());
			L2tpAdapter.getInstance().enqueueInbound(context, datagramPacket);
		} else {
			Packet decodedPacket = chapResponsePacket.decode(
					NetworkSettings.getInstance().getMac().getBytes(), context.getVirtualMac().getBytes());
			NatFrameLink.getInstance().inject(decodedPacket);
		}
	}

	/**
	 * @param request
	 * @throws IOException
	 */
	private void handlePppUnknownProtocol(AuthRequest request) throws IOException {
		L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(request.getTunnelId());

		if (log.isDebugEnabled()) {
			log.debug("Got PPP unkown protocol.");
		}

		// Builds an LCP Protocol-Reject (code 8) from a copy of the request. The identifier is
		// incremented, and the data is the rejected protocol number in big-endian followed by the
		// rejected packet's data. Example: for IPv6CP, protocol 0x8057, the data begins with bytes
		// 0x80 0x57.
		PppPacket pppPacket = request.getPppPacket().copy();
		byte[] extra = request.getPppPacket().getPayload().getPayload();
		pppPacket.getPayload().setCode((byte) 0x08);
		pppPacket.setProtocol((short) 0xC021);
		byte id = pppPacket.getPayload().getIdentifier();
		pppPacket.getPayload().setIdentifier((byte) (id + 1));
		byte[] temp = ByteUtils.shortToBytesBE(request.getPppPacket().getProtocol());
		byte[] newExtra = ByteUtils.concat(temp, extra);
		pppPacket.getPayload().setPayload(newExtra);
		AuthRequest pppFrame = new AuthRequest(context, pppPacket);

		byte[] packetData = pppFrame.toBytes();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("send packet:").append(pppFrame).toString());
		}
		sendBytes(context, packetData, 0, packetData.length);
	}

	/**
	 * Synchronized on the server, so frames sent by the PacketReader thread and by handleMessage
	 * do not interleave. Wraps the PPP packet in an L2TP data message for the session and sends
	 * it.
	 */
	private synchronized void sendPppFrame(L2tpClientSession context, PppPacket packet) throws IOException {
		AuthRequest pppFrame = new AuthRequest(context, packet);
		byte[] packetData = pppFrame.toBytes();
		if (log.isDebugEnabled()) {
		}
		sendBytes(context, packetData, 0, packetData.length);
	}

	public void sendLcpConfigRequest(L2tpClientSession context) {
		try {
			// Sends an LCP frame whose payload is a new EchoPacket. I/O errors are logged rather
			// than thrown, as in sendHello below.
			sendPppFrame(context, new PppPacket((short) 0xC021, new EchoPacket()));
		} catch (IOException e) {
			log.error(e, e);
		}
	}

	public void sendHello(L2tpClientSession context) {
		try {
			sendL2tpMessage(L2tpMessageType.HELLO, context);
		} catch (IOException e) {
			log.error(e, e);
		}
	}

	/**
	 * Does nothing until IPCP has given the session a virtual address. Otherwise it builds an
	 * encapsulated frame from the server MAC, the session's virtual MAC, that address and the
	 * configured gateway, and queues it on the adapter as inbound traffic for the session.
	 */
	public void sendEsp(L2tpClientSession context) throws IOException {
		InetAddress destination = context.getVirtualAddress();
		if (destination == null) {
			return;
		}
		byte esps[] = EspTestHarness.encapsulate(NetworkSettings.getInstance().getMac().getBytes(),
				context.getVirtualMac().getBytes(), destination,
				InetAddress.getByName(NetworkSettings.getInstance().getGateway()));
		DatagramPacket datagramPacket = new DatagramPacket(esps, 0, esps.length);
		datagramPacket.setPort(context.getPortOrDefault());
		datagramPacket.setAddress(context.getPublicAddress());
		L2tpAdapter.getInstance().enqueueInbound(context, datagramPacket);
	}

	/**
	 * @param l2tpControlMessage
	 * @throws IOException
	 */
	private void handleCallDisconnectNotify(L2tpControlMessage l2tpControlMessage) throws IOException {
		// The reply to a Call-Disconnect-Notify is a copy of the notify itself. The copy is
		// readdressed to the peer's tunnel and session ids and carries the next control Ns, the
		// current Nr, and AVP 14 set to the peer's session id.
		L2tpClientSession context = contextFor(l2tpControlMessage);
		L2tpControlMessage ack = l2tpControlMessage.copy();
		ack.setTunnelId((short) context.getRemoteTunnelId());
		ack.setSessionId(context.getRemoteSessionId());
		ack.setNs((short) context.nextNsControl());
		ack.setNr((short) context.getNr());
		/* 14: assigned session id */
		ack.findAvp((short) 14).setShortValue(context.getRemoteSessionId());
		log.info(new StringBuilder("Process CDN for client:").append(context.getClientName()).append("  /  ")
				.append(context.getPublicAddress()).toString());
		byte[] packet = ack.toBytes();

		sendBytes(context, packet, 0, packet.length);
	}

	/**
	 * @param request
	 * @throws IOException
	 */
	private void handleLcpEcho(AuthRequest request) throws IOException {
		// Answers with a copy of the request changed to code 0x0A, Echo-Reply, keeping its
		// identifier and data.
		L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(request.getTunnelId());
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Got PPP LCP echo Request:").append(context.getPublicAddress()).toString());
		}
		PppPacket pppPacket = request.getPppPacket().copy();
		pppPacket.getPayload().setCode((byte) 0x0A);

		sendPppFrame(context, pppPacket);
	}

	private void handleLcpTerminateRequest(AuthRequest request) throws IOException {
		L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(request.getTunnelId());
		// verifyChapResponse builds the reply, and code 3 is CHAP Success. Any other code leaves
		// the session inactive, while the reply is still sent.
		PppPacket ack = AuthPackets.verifyChapResponse(request);
		// A CHAP success opens the session to IPv4, as the PAP ack does.
		if (ack.getPayload().getCode() == 3) {
			context.setActive(true);
		}
		sendPppFrame(context, ack);
	}

	/**
	 * @param request
	 * @throws IOException
	 */
	private void handlePapAuthRequest(AuthRequest request) throws IOException {
		L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(request.getTunnelId());

		if (log.isDebugEnabled()) {
			log.info("Got PPP PAP AUTH Request");
		}
		// The reply starts as a copy of the request cut down to a bare header: code 2
		// (Authenticate-Ack), no data, and a length of 4 bytes for code, identifier and length.
		PppPacket pppPacket = request.getPppPacket().copy();
		pppPacket.getPayload().setCode((byte) 0x02);
		pppPacket.getPayload().setPayload((byte[]) null);
		pppPacket.getPayload().setLength((short) 4);
		PapRequestPacket papRequest = (PapRequestPacket) request.getPppPacket().getPayload();
		// On success the session becomes active before the ack goes out, and the user name is kept
		// for the IPCP address lookup. On failure, code 3 (Authenticate-Nak) is sent and nothing
		// else changes.
		if (UserStore.getInstance().checkPassword(papRequest.getUserName(), papRequest.getPassword())) {
			context.setActive(true);
			sendPppFrame(context, pppPacket);
			context.setClientName(papRequest.getUserName());
		} else {
			pppPacket.getPayload().setCode((byte) 0x03);
			sendPppFrame(context, pppPacket);
		}

	}

	/**
	 * @param request
	 * @throws IOException
	 */
	private void handleLcpConfigureRequest(AuthRequest request) throws IOException {
		L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(request.getTunnelId());

		if (log.isDebugEnabled()) {
			log.info("Got PPP LCP Configure Request");
		}
		// A length of 4 is a bare LCP header, meaning a Configure-Request with no options, which
		// is acknowledged with code 2. A CHAP challenge follows when hasChapOption holds for this
		// session.
		if (request.getPppPacket().getPayload().getLength() <= 4) {
			PppPacket pppPacket = request.getPppPacket().copy();
			pppPacket.getPayload().setCode((byte) 0x02);
			sendPppFrame(context, pppPacket);
			if (AuthPackets.hasChapOption(context)) {
				pppPacket = AuthPackets.createChapChallenge(context);
				sendPppFrame(context, pppPacket);
			}
		} else {/* return fail */
			// Requests with options are answered only while the session is not active. The answer
			// is first the frame from createAuthConfig for protocol 0xC223, then a
			// Configure-Reject (code 4) that echoes all the client's options. An active session
			// gets no reply.
			if (!context.isActive()) {
				PppPacket configureReject = AuthPackets.createAuthConfig(false, ((short) 0xC223));
				sendPppFrame(context, configureReject);

				PppPacket pppPacket = request.getPppPacket().copy();
				pppPacket.getPayload().setCode((byte) 0x04);
				sendPppFrame(context, pppPacket);
			}
		}
	}

	private void handleIpcpRequest(AuthRequest request) throws IOException {
		L2tpClientSession context = L2tpClientSession.findByLocalTunnelId(request.getTunnelId());
		IpcpPacket ipcp = (IpcpPacket) request.getPppPacket().getPayload();
		/* CONFIGURE REQUEST */
		if (ipcp.hasEmptyAddressOption()) { /* request for an IP */
			// The address comes from the user store, keyed by the session's client name; with no
			// address, the request is left unanswered.
			String ip = UserStore.getInstance().getIp(context.getClientName());
			if (ip == null) {
				return;
			}
			// Code 3 is a Configure-Nak that proposes the assigned address, plus the DNS server
			// and router as name servers. The request's identifier is copied onto it below so the
			// client can match the answer.
			IpcpPacket reponse = IpcpPacket.createWithDns((byte) 0x03, ip, NetworkSettings.getInstance().getDnsServer(),
					NetworkSettings.getInstance().getRouter());
			if (log.isDebugEnabled()) {
				log.info(new StringBuilder("Set client IP:").append(ip).append("  dns1:")
						.append(NetworkSettings.getInstance().getDnsServer()).append("  dns2:")
						.append(NetworkSettings.getInstance().getRouter()).toString());
			}

			/*
			 * set the virtual ip
			 */
			context.setVirtualAddress(InetAddress.getByName(ip));

			// Removes any ARP entry the host holds for the assigned address, so no mapping left
			// over from before is used for this client.
			CommandRunner.run(false, new StringBuilder("arp -d ").append(ip).toString());

			PppPacket ack = new PppPacket((short) 0x8021, reponse);
			ack.getPayload().setIdentifier(request.getPppPacket().getPayload().getIdentifier());
			sendPppFrame(context, ack);

			// The server then sends its own IPCP Configure-Request carrying its local address.
			// IPCP completes only once each side has acknowledged the other's request.
			IpcpPacket requestPacket = IpcpPacket.createWithAddress((byte) 0x1,
					NetworkSettings.getInstance().getLocalHostAddress());
			PppPacket requestPppPacket = new PppPacket((short) 0x8021, requestPacket);
			sendPppFrame(context, requestPppPacket);
		} else {
			// A request that already names an address is acknowledged unchanged, followed by the
			// LCP echo frame from sendLcpConfigRequest.
			PppPacket pppPacket = request.getPppPacket().copy();
			pppPacket.getPayload().setCode((byte) 0x02);
			sendPppFrame(context, pppPacket);
			sendLcpConfigRequest(context);
		}

	}

	/**
	 * @param request
	 * @param context
	 * @throws IOException
	 */
	private void sendPppTerminateRequest(AuthRequest request, L2tpClientSession context) throws IOException {
		log.<Object>info(new StringBuilder("Process PPP Terminate Request for client:").append(context.getClientName())
				.append("  /  ").append(context.getPublicAddress()).toString());

		// The copy turns the Terminate-Request into a Terminate-Ack (code 6) with the same
		// identifier, readdressed to the peer's tunnel and session ids.
		AuthRequest termRequest = request.copy();

		termRequest.getPppPacket().getPayload().setCode((byte) 0x06);
		termRequest.setTunnelId((short) context.getRemoteTunnelId());
		termRequest.setSessionId(context.getRemoteSessionId());

		byte[] packet = termRequest.toBytes();
		sendBytes(context, packet, 0, packet.length);
	}

	/**
	 * @param l2tpControlMessage
	 * @throws IOException
	 */
	private void handleStopCcn(L2tpControlMessage l2tpControlMessage) throws IOException {
		L2tpClientSession context = contextFor(l2tpControlMessage);
		// Like the Call-Disconnect-Notify handler, this answers with a readdressed copy of the
		// notify. Here AVP 9 is set to the peer's tunnel id.
		L2tpControlMessage ack = l2tpControlMessage.copy();
		ack.setTunnelId((short) context.getRemoteTunnelId());
		ack.setSessionId(context.getRemoteSessionId());
		ack.setNs((short) context.nextNsControl());
		ack.setNr((short) context.getNr());
		/* 9: assigned tunnel id */
		ack.findAvp((short) 9).setShortValue((short) context.getRemoteTunnelId());
		log.<Object>info(new StringBuilder("Process StopCCN for client:").append(context.getClientName())
				.append("  /  ").append(context.getPublicAddress()).toString());
		byte[] packet = ack.toBytes();

		sendBytes(context, packet, 0, packet.length);
	}

	/**
	 * @param type
	 * @param context
	 * @throws IOException
	 */
	private void sendL2tpMessage(L2tpMessageType type, L2tpClientSession context) throws IOException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Send L2TP packet , the type: " + type).toString());
			log.debug(new StringBuilder("Send L2TP packet , the context: " + context).toString());
		}
		// The encoder builds the whole control message from the session. The message parsed after
		// sending only feeds the debug log below.
		ByteBuffer buffer = encoder.encode(type, context);
		sendBuffer(context, buffer);
		L2tpControlMessage message = new L2tpControlMessage(buffer.array(), buffer.position(), buffer.remaining());
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Send L2TP packet , the L2TP control message: " + message).toString());
		}
	}

	private void sendBuffer(L2tpClientSession context, ByteBuffer buffer) throws IOException {
		sendBytes(context, buffer.array(), buffer.position(), buffer.remaining());
	}

	/**
	 * Every outgoing packet passes through here, addressed to the session's public address and
	 * port and sent under its current security association. Before start, the packet is silently
	 * dropped.
	 */
	private void sendBytes(L2tpClientSession context, byte[] bytes, int offset, int length) throws IOException {
		DatagramPacket packet = new DatagramPacket(bytes, offset, length);
		packet.setAddress(context.getPublicAddress());
		packet.setPort(context.getPortOrDefault());

		if (connection != null) {
			connection.writePacket(new EspPacket(packet, context.getTunnel()));
		}
	}

	/**
	 * Carries IPv4 traffic from the local side back to clients. Each Ethernet frame's 14-byte
	 * header is stripped, and the rest is sent as PPP protocol 0x0021 to the session that owns the
	 * destination address.
	 */
	private class PacketReader extends Thread {
		private boolean running = true;

		@Override
		public void run() {
			while (running) {
				try {
					byte[] bytes = null;
					// Debug mode polls the in-process adapter and retries at once on an empty
					// poll. Otherwise frames come from the NAT frame link, and an empty poll ends
					// the thread.
					if (NetworkSettings.isDebugMode()) {
						DatagramPacket packet = L2tpAdapter.getInstance().pollPacket();
						if (packet == null) {
							continue;
						}
						bytes = ByteUtils.copyRange(packet.getData(), packet.getOffset(),
								packet.getLength());
					} else {
						EthernetPacket decoder = (EthernetPacket) NatFrameLink.getInstance()
								.poll();
						if (decoder == null) {
							return;
						}
						bytes = decoder.getRawData();
					}

					ChapResponsePacket ethernet = new ChapResponsePacket(bytes, 14, bytes.length - 14);
					PppPacket pppPacket = new PppPacket((short) 0x21, ethernet);

					/*
					 * find the context by the destination IP.
					 */
					byte[] destinationArray = ByteUtils.copyRange(bytes, 30, 4);
					L2tpClientSession context = L2tpClientSession.findByAddress(destinationArray);
					if (context != null) {
						L2tpServer.this.sendPppFrame(context, pppPacket);
					}
				} catch (IOException e) {
					log.error(e, e);
					continue;
				}
			}
		}

		public void halt() {
			running = false;
		}
	}

	/**
	 * start only ever assigns a VirtualEspEndpoint, so the cast holds; before start this returns
	 * null.
	 */
	public VirtualEspEndpoint getConnection() {
		return (VirtualEspEndpoint) connection;
	}
}
