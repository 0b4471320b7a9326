/*
 * Runs the IPsec side of the L2TP server. start binds UDP 500 and 4500 and then starts four
 * threads. One Receiver per socket feeds every datagram to handle, which is synchronized, so IKE
 * steps and ESP decryption run one at a time against the sessions kept by SecurityAssociation. IKE
 * messages go through handleIke from the main mode proposal, key exchange and identity to quick
 * mode, and each step rewrites the received PayloadBuffer into the reply. Decrypted ESP goes to
 * the L2TP connection's incoming queue, and the ESP sender thread drains its outgoing queue
 * through sendEsp on the 4500 socket.
 */
package app.ike;

import app.esp.EspPacket;
import app.l2tp.L2tpServer;
import app.logging.LogConfig;

import com.elviro.common.ByteUtils;
import com.elviro.common.NetworkSettings;

import ike.payload.GenericPayload;
import ike.payload.IdentificationPayload;
import ike.payload.IkeKnownPacket;
import ike.payload.IkePayload;
import ike.payload.NatDPayload;
import ike.payload.SecurityAssociationPayload;
import ike.payload.ShortNoncePayload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * The IPsec side of the L2TP server. An IKEv1 responder (main mode with the pre-shared key from
 * NetworkSettings.getCode, then quick mode) listens on UDP 500 and 4500 of the server address;
 * ESP runs in UDP on 4500 (RFC 3947, transport mode). The decrypted L2TP datagrams go to
 * L2tpServer, and what it sends back is encrypted for the client's security association.
 */
public class ServiceStarter {
	private static Logger log = LogConfig.getLogger(ServiceStarter.class);

	private static final int IKE_PORT = 500;
	private static final int NAT_T_PORT = 4500;

	private static final byte EXCHANGE_MAIN_MODE = 2;
	private static final byte EXCHANGE_INFORMATIONAL = 5;
	private static final byte EXCHANGE_QUICK_MODE = 32;

	/**
	 * Non-null once start has bound it, and start takes that as the sign that the service already
	 * runs.
	 */
	private static DatagramSocket ikeSocket = null;
	/**
	 * Shared by the IKE replies on 4500 and by sendEsp for all outbound ESP.
	 */
	private static DatagramSocket natTSocket = null;

	/**
	 * Binds both ports on the server address (NetworkSettings.getRemoteAddress) and starts the L2TP
	 * server and the threads that serve it. A second call does nothing.
	 */
	public static synchronized void start() {
		if (ikeSocket != null) {
			return;
		}
		InetAddress address = NetworkSettings.getInstance().getRemoteAddress();
		// If the second bind fails, the first socket is closed and the field reset, so a later
		// start tries again instead of returning early.
		try {
			ikeSocket = new DatagramSocket(IKE_PORT, address);
			natTSocket = new DatagramSocket(NAT_T_PORT, address);
		} catch (IOException e) {
			log.error("Can't open the IPsec ports on " + address, e);
			if (ikeSocket != null) {
				ikeSocket.close();
				ikeSocket = null;
			}
			return;
		}
		final L2tpServer server = L2tpServer.getInstance();
		server.start();
		new Receiver(ikeSocket).start();
		new Receiver(natTSocket).start();
		// Runs forever; an exception from one L2TP message is logged and the loop goes on with the
		// next.
		new Thread("L2TP message handler") {
			@Override
			public void run() {
				while (true) {
					try {
						server.receiveAndHandle();
					} catch (Exception e) {
						log.error(e, e);
					}
				}
			}
		}.start();
		// sendEsp ignores a null datagram, so a poll that yields nothing only turns the loop
		// again.
		new Thread("ESP sender") {
			@Override
			public void run() {
				while (true) {
					sendEsp(server.getConnection().pollOutgoing());
				}
			}
		}.start();
		log.info("IPsec service listens on " + address.getHostAddress() + " UDP " + IKE_PORT + "/" + NAT_T_PORT);
	}

	private static class Receiver extends Thread {
		private DatagramSocket socket;

		Receiver(DatagramSocket socket) {
			super("IPsec receiver " + socket.getLocalPort());
			this.socket = socket;
		}

		@Override
		public void run() {
			// One buffer is reused for every receive; the copy below keeps each handled packet
			// independent of the next receive.
			byte[] buffer = new byte[65536];
			// The thread ends once its socket is closed; any other failure drops only the current
			// datagram.
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					// An exact copy: EspPacket reads up to the end of the array.
					byte[] data = ByteUtils.copyRange(buffer, 0, packet.getLength());
					handle(socket, new DatagramPacket(data, data.length, packet.getSocketAddress()));
				} catch (Exception e) {
					log.warn("Dropped IPsec packet: " + e, e);
				}
			}
		}
	}

	/**
	 * Synchronized on the class, so the two receivers never handle IKE or ESP at the same time.
	 */
	static synchronized void handle(DatagramSocket socket, DatagramPacket packet) throws IOException {
		// On port 500 the whole datagram is IKE, with no marker in front.
		if (socket.getLocalPort() == IKE_PORT) {
			handleIke(new PayloadBuffer(packet.getData(), 0, packet.getLength()), socket, packet);
			return;
		}
		// On 4500 a 1-byte keepalive is ignored, and IKE follows a zero non-ESP marker.
		if (packet.getLength() < EspPacket.headerLength) {
			return;
		}
		EspPacket esp = new EspPacket(packet);
		if (esp.isPlaintext()) {
			handleIke(esp.getPayload(), socket, packet);
		} else {
			receiveEsp(esp, packet);
		}
	}

	/**
	 * Main mode steps are told apart by payload: an SA without a session starts one, then a KE
	 * payload, then an ID payload. Main mode messages that fit no step get no reply. Every other
	 * exchange needs a session whose responder id is set, and only a successful mainModeIdentity
	 * sets it.
	 */
	private static void handleIke(PayloadBuffer message, DatagramSocket socket, DatagramPacket packet)
			throws IOException {
		// Null for a message of no known session, which is the normal case for main mode 1.
		SecurityAssociation sa = message.getSecurityAssociation();
		if (log.isDebugEnabled()) {
			log.debug("IKE message from " + packet.getSocketAddress() + ":\n" + message);
		}
		if (message.getExchangeType() == EXCHANGE_MAIN_MODE) {
			if (sa == null && message.getSaPayload() != null) {
				mainModeProposal(message, socket, packet);
			} else if (sa != null && message.getKePayload() != null) {
				mainModeKeyExchange(message, sa, socket, packet);
			} else if (sa != null && message.getIdPayload() != null) {
				mainModeIdentity(message, sa, socket, packet);
			}
		} else if (sa == null || sa.getIdResponderBytes() == null) {
			log.warn("IKE message for an unknown or unauthenticated session from " + packet.getSocketAddress());
		} else if (message.getExchangeType() == EXCHANGE_QUICK_MODE) {
			if (message.getSaPayload() != null) {
				quickModeProposal(message, sa, socket, packet);
			} else if (message.getHashPayload() != null) {
				// HASH(3) is compared with the value quickModeProposal stored through
				// computeHash3; a mismatch is only logged.
				if (ByteUtils.arrayEquals(sa.getConfig().getHash3(), message.getHashPayload().getNonce())) {
					log.info("ESP security association 0x" + ByteUtils.toHex(sa.getMessageIv(), "") + " established for "
							+ packet.getSocketAddress());
				} else {
					log.warn("Wrong quick mode HASH(3) from " + packet.getSocketAddress());
				}
			}
		} else if (message.getExchangeType() == EXCHANGE_INFORMATIONAL && message.getDeletePayload() != null) {
			log.info("Client " + packet.getSocketAddress() + " deletes its security association");
			SecurityAssociation.removeSession(sa);
		}
	}

	/**
	 * Main mode 1: a new security association. The reply carries the chosen transform and the
	 * vendor ids of NAT traversal and dead peer detection.
	 */
	private static void mainModeProposal(PayloadBuffer message, DatagramSocket socket, DatagramPacket packet)
			throws IOException {
		SecurityAssociationPayload saPayload = message.getSaPayload();
		// The session is built fully here, but addSession registers it only after a proposal is
		// accepted and the key pair exists, so a rejected proposal leaves no registered session.
		SecurityAssociation sa = new SecurityAssociation();
		IkeKeys keys = new IkeKeys(sa);
		sa.setConfig(keys);
		sa.setInitiatorSpi(message.getInitCookie());
		sa.setResponderSpi(keys.randomBytes(8));
		sa.setClientAddress(packet.getAddress());
		sa.setClientPort((short) packet.getPort());
		sa.setServerAddress(NetworkSettings.getInstance().getRemoteAddress());
		keys.setPreSharedKey(NetworkSettings.getInstance().getCode());
		message.setSecurityAssociation(sa);
		// SAi_b: the body of the initiator's SA payload, taken before the choice trims it.
		sa.setSaInitBytes(ByteUtils.copyRange(saPayload.toBytes(), 4, saPayload.getPayloadLength() - 4));
		// The null check comes first because selectProposal and the line after it both work on the
		// first proposal.
		if (saPayload.getFirstProposal() == null || !message.selectProposal(keys)) {
			log.warn("No acceptable IKE proposal from " + packet.getSocketAddress());
			return;
		}
		// The chosen transform becomes the last payload inside the proposal, so its next-payload
		// field is 0.
		saPayload.getFirstProposal().getTransforms().get(0).setNextPayload((byte) 0);
		// A public value with leading zero bytes comes out shorter than the prime; IKE needs it whole.
		do {
			keys.generateDhKeyPair();
		} while (keys.getResponderPublicKey().length != IkeKeys.group1Prime.bitLength() / 8);
		SecurityAssociation.addSession(sa);

		// The reply reuses the received message with the responder cookie added. The SA payload
		// comes first (next payload 1), then the vendor ids, as the SA's next payload 13 is
		// VENDOR_ID in IkeNames.
		message.setRespCookie(sa.getResponderSpi());
		message.clearPayloads();
		saPayload.setNextPayload((byte) 13);
		message.addPayload(saPayload);
		for (IkePayload vendorId : IkeKnownPacket.knownPayloads()) {
			message.addPayload(vendorId);
		}
		message.setNextPayload((byte) 1);
		send(socket, message.toBytes(), packet);
	}

	/**
	 * Main mode 3: the key exchange. The reply is the same message with the responder's public
	 * value, nonce and NAT-D hashes.
	 */
	private static void mainModeKeyExchange(PayloadBuffer message, SecurityAssociation sa, DatagramSocket socket,
			DatagramPacket packet) throws IOException {
		IkeKeys keys = sa.getConfig();
		// The initiator's public value and nonce are read here, before setNonce below overwrites
		// the same payloads with the responder's values. deriveKeys runs only after both nonces
		// are set.
		keys.setInitiatorPublicKey(message.getKePayload().getNonce());
		keys.setInitiatorNonce(message.getNoncePayload().getNonce());
		// The responder nonce is 20 random bytes.
		keys.setResponderNonce(keys.randomBytes(20));
		keys.deriveKeys();

		message.getKePayload().setNonce(keys.getResponderPublicKey());
		message.getNoncePayload().setNonce(keys.getResponderNonce());
		// The first NAT-D names the client as this packet reaches it, the second this server.
		message.setPayloadKeys(natD(sa, packet.getAddress(), packet.getPort()),
				natD(sa, NetworkSettings.getInstance().getRemoteAddress(), IKE_PORT));
		send(socket, message.toBytes(), packet);
	}

	/**
	 * Main mode 5: the client proves the pre-shared key with HASH_I; the reply proves it back.
	 */
	private static void mainModeIdentity(PayloadBuffer message, SecurityAssociation sa, DatagramSocket socket,
			DatagramPacket packet) throws IOException {
		IkeKeys keys = sa.getConfig();
		IdentificationPayload idi = message.getIdPayload();
		// IDii_b is the ID body without its 4-byte generic header. It is stored before the check
		// because HASH_I in IKE covers it.
		sa.setIdInitiatorBytes(ByteUtils.copyRange(idi.toBytes(), 4, idi.getPayloadLength() - 4));
		if (message.getHashPayload() == null
				|| !ByteUtils.arrayEquals(keys.computeAuthHash(), message.getHashPayload().getNonce())) {
			log.warn("Wrong pre-shared key from " + packet.getSocketAddress());
			// On failure no reply goes out and the responder id stays null, so handleIke keeps
			// refusing quick mode for this session.
			return;
		}
		// The client may have moved to port 4500 by now, and later replies follow the port of this
		// message.
		sa.setClientPort((short) packet.getPort());
		IdentificationPayload idr = new IdentificationPayload((byte) 1, NetworkSettings.getInstance().getRemoteAddress());
		// IDir_b is set before computeAuthHashReverse, since HASH_R covers it. Its being non-null
		// is also what handleIke checks before it allows quick mode.
		sa.setIdResponderBytes(ByteUtils.copyRange(idr.toBytes(), 4, idr.getPayloadLength() - 4));
		ShortNoncePayload hash = new ShortNoncePayload(keys.computeAuthHashReverse());
		// IDr and HASH_R are encrypted as one block and carried as one generic payload. Next
		// payload 5 (IDENTIFICATION) names the first payload inside it.
		byte[] encrypted = keys.encryptIkeMessage(ByteUtils.concat(idr.toBytes(), hash.toBytes()));
		message.clearPayloads();
		message.addPayload(new GenericPayload(encrypted, 0, encrypted.length));
		message.setNextPayload((byte) 5);
		log.info("IKE main mode done with " + packet.getSocketAddress());
		send(socket, message.toBytes(), packet);
	}

	/**
	 * Quick mode 1: the client's ESP proposal. Its SPI is the outbound SPI (salt), a new random one
	 * the inbound SPI (message IV); the reply is built from the same message by encryptPacket.
	 */
	private static void quickModeProposal(PayloadBuffer message, SecurityAssociation sa, DatagramSocket socket,
			DatagramPacket packet) throws IOException {
		IkeKeys keys = sa.getConfig();
		// HASH(1) must match before any ESP state is touched; on a mismatch the session is left as
		// it was.
		if (message.getHashPayload() == null
				|| !ByteUtils.arrayEquals(message.computeAuthHash(), message.getHashPayload().getNonce())) {
			log.warn("Wrong quick mode HASH(1) from " + packet.getSocketAddress());
			return;
		}
		// The outbound SPI is taken from the first proposal as received.
		sa.setSalt(message.getSaPayload().getFirstProposal().getSpi());
		if (!message.selectProposalUnchecked(keys)) {
			log.warn("No acceptable ESP proposal from " + packet.getSocketAddress());
			return;
		}
		// A fresh random SPI is the inbound one that the client's ESP packets will carry.
		sa.setMessageIv(IkeKeys.generateRandomSpi());
		sa.setClientPort((short) packet.getPort());
		byte[] initiatorNonce = message.getNoncePayload().getNonce();
		// The responder nonce Nr_b is set before deriveEspKeys and computeHash3, which both read
		// it through getSeedBytes.
		keys.setSeedBytes(keys.randomBytes(20));
		keys.deriveEspKeys(initiatorNonce, keys.getSeedBytes());
		// The stored HASH(3) is what handleIke checks when the client's third quick mode message
		// arrives.
		keys.computeHash3(message.getMessageId(), initiatorNonce, keys.getSeedBytes());
		byte[] reply = message.encryptPacket();
		// encryptPacket puts the non-ESP marker of port 4500 in front.
		if (socket.getLocalPort() == IKE_PORT) {
			reply = ByteUtils.copyRange(reply, 4, reply.length - 4);
		}
		// Sent directly rather than through send, which would put a second marker in front on port
		// 4500.
		socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
	}

	/**
	 * NAT-D: HASH(CKY-I | CKY-R | IP | port), with the negotiated hash, SHA-1.
	 */
	private static NatDPayload natD(SecurityAssociation sa, InetAddress address, int port) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(sa.getInitiatorSpi());
			digest.update(sa.getResponderSpi());
			digest.update(address.getAddress());
			// The port goes in as 2 big-endian bytes, e.g. 4500 as 0x11 0x94; any failure, such as
			// no SHA1 provider, is rethrown unchecked.
			digest.update(ByteUtils.shortToBytesBE((short) port));
			NatDPayload payload = new NatDPayload();
			payload.setNonce(digest.digest());
			return payload;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(DatagramSocket socket, byte[] data, DatagramPacket to) throws IOException {
		// On 4500 every IKE message needs the non-ESP marker in front. The reply always goes to
		// the source address and port of the request.
		if (socket.getLocalPort() != IKE_PORT) {
			data = ByteUtils.concat(EspPacket.emptySpi, data);
		}
		socket.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
	}

	/**
	 * An ESP packet from a client: checked, decrypted and, without padding and the inner UDP header,
	 * handed to the L2TP server with the security association it came by.
	 */
	private static void receiveEsp(EspPacket esp, DatagramPacket packet) {
		SecurityAssociation sa = esp.getSecurityAssociation();
		// An unknown SPI or a failed integrity check drops the packet without a log line.
		if (sa == null || !esp.verifyIntegrity()) {
			return;
		}
		byte[] plain = esp.decrypt();
		// The ESP trailer ends with the pad length and then the next header byte. With 40 plain
		// bytes and a pad length of 2, end is 40 - 2 - 2 = 36, which leaves 28 bytes of L2TP after
		// the 8-byte UDP header.
		int end = plain.length - 2 - (plain[plain.length - 2] & 0xff);
		// Next header 17 is UDP. Fewer than 8 bytes before the padding leave no room for a UDP
		// header.
		if (plain[plain.length - 1] != 17 || end < 8) {
			log.warn("ESP packet without a UDP datagram from " + packet.getSocketAddress());
			return;
		}
		// Follows NAT rebinding, since sendEsp replies to the port of the last good packet.
		sa.setClientPort((short) packet.getPort());
		// The port given to this packet is the inner UDP source port, read from the first two
		// header bytes as unsigned.
		DatagramPacket l2tp = new DatagramPacket(plain, 8, end - 8, packet.getAddress(),
				ByteUtils.bytesToShortBEAt(plain, 0) & 0xffff);
		// The security association rides along as the payload, so sendEsp can find the client to
		// reply to.
		L2tpServer.getInstance().getConnection().offerIncoming(new vpn.esp.EspPacket(l2tp, sa));
	}

	/**
	 * A datagram of the L2TP server (UDP header and L2TP) is encrypted for the client's security
	 * association and sent from port 4500.
	 */
	private static void sendEsp(vpn.esp.EspPacket datagram) {
		if (datagram == null || datagram.getPayload() == null) {
			return;
		}
		SecurityAssociation sa = (SecurityAssociation) datagram.getPayload();
		try {
			byte[] esp = EspPacket.encrypt(sa,
					ByteUtils.copyRange(datagram.getData(), datagram.getOffset(), datagram.getLength()));
			// The client port is stored as a short, and & 0xffff restores it: 50000 is kept as
			// -15536 and sent to 50000.
			natTSocket.send(new DatagramPacket(esp, esp.length, sa.getClientAddress(), sa.getClientPort() & 0xffff));
		} catch (IOException e) {
			log.warn("Can't send ESP to " + sa.getClientAddress(), e);
		}
	}
}
