package app.l2tp;

import static org.junit.Assert.*;

import app.ike.SecurityAssociation;
import app.ppp.ByteArrayOption;
import app.ppp.IntOption;
import app.ppp.PppOption;

import com.elviro.common.ByteUtils;
import com.elviro.common.NetworkSettings;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.milenex.L2tpAdapter;
import net.milenex.PacketHandler;

import org.junit.BeforeClass;
import org.junit.Test;

import pptp.avp.Avp;
import pptp.avp.AvpType;
import ppp.message.ChapChallengePacket;
import ppp.message.IpcpPacket;
import ppp.message.OptionsPacket;
import ppp.message.PppPacket;
import vpn.esp.EspPacket;

/**
 * The L2TP server as the IPsec side feeds it: control connection, call, and the PPP login.
 */
public class L2tpServerTest {
	private static L2tpServer server;
	private static InetAddress client;

	@BeforeClass
	public static void startServer() throws Exception {
		NetworkSettings.setDebugMode(true);
		L2tpAdapter.getInstance().setHandler(new PacketHandler() {
			public boolean checkPassword(String name, String password) {
				return "secret1".equals(getPassword(name)) && "secret1".equals(password);
			}

			public String getPassword(String name) {
				return "alice".equals(name) ? "secret1" : null;
			}

			public String getIp(String name) {
				return null;
			}

			public boolean accepts(L2tpClientSession session) {
				return false;
			}

			public void handleIncoming(L2tpClientSession session) {
			}

			public void handleOutgoing(L2tpClientSession session) {
			}
		});
		server = L2tpServer.getInstance();
		server.start();
		client = InetAddress.getByName("192.0.2.2");
	}

	private SecurityAssociation sa;
	private short localTunnel;
	private short localSession;

	/** Hands one datagram to the server and returns its replies, without their UDP header. */
	private List<byte[]> exchange(byte[] l2tp, int replies) throws Exception {
		server.getConnection().offerIncoming(new EspPacket(new DatagramPacket(l2tp, l2tp.length, client, 1701), sa));
		server.receiveAndHandle();
		List<byte[]> result = new ArrayList<byte[]>();
		for (int i = 0; i < replies; i++) {
			EspPacket out = server.getConnection().pollOutgoing();
			assertSame(sa, out.getPayload());
			result.add(ByteUtils.copyRange(out.getData(), out.getOffset() + 8, out.getLength() - 8));
		}
		return result;
	}

	private static byte[] control(short tunnel, int ns, L2tpMessageType type, Avp... avps) {
		List<Avp> list = new ArrayList<Avp>();
		list.add(Avp.createShort(AvpType.MESSAGE_TYPE, type.getValue(), true));
		list.addAll(Arrays.asList(avps));
		return new L2tpControlMessage(tunnel, (short) 0, (short) ns, (short) 0, list).toBytes();
	}

	private byte[] data(PppPacket ppp) {
		byte[] frame = ppp.toBytes();
		return ByteUtils.concat(ByteUtils.concat(new byte[][] { ByteUtils.shortToBytesBE((short) 0x4002),
				ByteUtils.shortToBytesBE((short) (frame.length + 8)), ByteUtils.shortToBytesBE(localTunnel),
				ByteUtils.shortToBytesBE(localSession) }), frame);
	}

	private static PppPacket ppp(byte[] l2tpData) {
		return new AuthRequest(l2tpData, 0, l2tpData.length).getPppPacket();
	}

	/** A new tunnel and call, as xl2tpd opens them, on a new security association. */
	private void openCall(short peerTunnel, short peerSession) throws Exception {
		sa = new SecurityAssociation();
		byte[] spi = new byte[8];
		new Random().nextBytes(spi);
		sa.setInitiatorSpi(spi);

		byte[] reply = exchange(control((short) 0, 0, L2tpMessageType.START_CONTROL_CONNECTION_REQUEST,
				Avp.createShort(AvpType.PROTOCOL_VERSION, (short) 0x0100, true),
				Avp.createString(AvpType.HOST_NAME, "client", true),
				Avp.createShort(AvpType.ASSIGNED_ID, peerTunnel, true)), 1).get(0);
		L2tpControlMessage sccrp = new L2tpControlMessage(reply, 0, reply.length);
		assertEquals(L2tpMessageType.START_CONTROL_CONNECTION_REPLY, sccrp.getType());
		assertEquals(peerTunnel, sccrp.getTunnelId());
		assertEquals(0, sccrp.getNs());
		assertEquals(1, sccrp.getNr());
		localTunnel = sccrp.getAssignedTunnelId();
		assertNotNull(L2tpClientSession.findByLocalTunnelId(localTunnel));

		reply = exchange(control(localTunnel, 1, L2tpMessageType.INCOMING_CALL_REQUEST,
				Avp.createShort(AvpType.ASSIGNED_SESSION_ID, peerSession, true)), 1).get(0);
		L2tpControlMessage icrp = new L2tpControlMessage(reply, 0, reply.length);
		assertEquals(L2tpMessageType.INCOMING_CALL_REPLY, icrp.getType());
		assertEquals(peerSession, icrp.getSessionId());
		assertEquals(2, icrp.getNr());
		localSession = icrp.findAvp(AvpType.ASSIGNED_SESSION_ID).getShortValue();
	}

	@Test(timeout = 10000)
	public void chapLoginAnswersRightAndWrong() throws Exception {
		openCall((short) 77, (short) 88);
		// The client acks the server's LCP request for CHAP-MD5, then asks for no options of its own.
		List<PppOption> chap = new ArrayList<PppOption>();
		ByteArrayOption option = new ByteArrayOption((byte) 3);
		option.setValueParts(ByteUtils.shortToBytesBE((short) 0xc223), new byte[] { 5 });
		chap.add(option);
		exchange(data(new PppPacket((short) 0xc021, new OptionsPacket((byte) 2, (byte) 0, chap))), 0);
		List<byte[]> replies = exchange(data(new PppPacket((short) 0xc021, new OptionsPacket((byte) 1, (byte) 1,
				(byte[]) null))), 2);
		assertEquals(2, ppp(replies.get(0)).getPayload().getCode());
		PppPacket challengeFrame = ppp(replies.get(1));
		assertEquals((short) 0xc223, challengeFrame.getProtocol());
		ChapChallengePacket challenge = (ChapChallengePacket) challengeFrame.getPayload();
		assertEquals(1, challenge.getCode());
		assertEquals(16, challenge.getChallengeLength());
		L2tpClientSession session = L2tpClientSession.findByLocalTunnelId(localTunnel);

		assertEquals(4, chapAnswer(challenge, "wrong").getCode());
		assertFalse(session.isActive());
		assertEquals(3, chapAnswer(challenge, "secret1").getCode());
		assertTrue(session.isActive());
		assertEquals("alice", session.getClientName());
	}

	private ppp.message.Packet chapAnswer(ChapChallengePacket challenge, String secret) throws Exception {
		ChapChallengePacket response = new ChapChallengePacket((byte) 2, challenge.getIdentifier());
		response.setChallengeLength((byte) 16);
		response.setChallenge(MessageDigest.getInstance("MD5").digest(ByteUtils.concat(
				ByteUtils.concat(challenge.getIdentifier(), secret.getBytes()), challenge.getChallenge())));
		response.setName("alice");
		ppp.message.Packet answer = ppp(exchange(data(new PppPacket((short) 0xc223, response)), 1).get(0)).getPayload();
		assertEquals(challenge.getIdentifier(), answer.getIdentifier());
		return answer;
	}

	@Test(timeout = 10000)
	public void papLoginAnswersRightAndWrong() throws Exception {
		openCall((short) 78, (short) 89);
		L2tpClientSession session = L2tpClientSession.findByLocalTunnelId(localTunnel);
		assertEquals(3, papAnswer("wrong"));
		assertFalse(session.isActive());
		assertEquals(2, papAnswer("secret1"));
		assertTrue(session.isActive());
	}

	private int papAnswer(String password) throws Exception {
		byte[] body = ByteUtils.concat(new byte[][] { new byte[] { 5 }, "alice".getBytes(),
				new byte[] { (byte) password.length() }, password.getBytes() });
		byte[] frame = ByteUtils.concat(new byte[][] { new byte[] { (byte) 0xff, 0x03, (byte) 0xc0, 0x23, 1, 9 },
				ByteUtils.shortToBytesBE((short) (body.length + 4)), body });
		PppPacket request = new PppPacket(frame, 0, frame.length);
		return ppp(exchange(data(request), 1).get(0)).getPayload().getCode();
	}

	@Test(timeout = 10000)
	public void helloIsAcknowledged() throws Exception {
		openCall((short) 79, (short) 90);
		byte[] reply = exchange(control(localTunnel, 2, L2tpMessageType.HELLO), 1).get(0);
		L2tpControlMessage zlb = new L2tpControlMessage(reply, 0, reply.length);
		assertEquals(L2tpMessageType.ZLB, zlb.getType());
		assertEquals(3, zlb.getNr());
	}

	@Test
	public void findByAddressLooksPastSessionsWithoutAnAddress() throws Exception {
		L2tpClientSession withoutAddress = new L2tpClientSession(client, 1701, (short) 901, (short) 1);
		withoutAddress.setTunnel(new SecurityAssociation());
		L2tpClientSession.register(withoutAddress);
		L2tpClientSession withAddress = new L2tpClientSession(client, 1701, (short) 902, (short) 2);
		withAddress.setTunnel(new SecurityAssociation());
		withAddress.setVirtualAddress(InetAddress.getByName("192.0.2.77"));
		L2tpClientSession.register(withAddress);
		assertSame(withAddress, L2tpClientSession.findByAddress(new byte[] { (byte) 192, 0, 2, 77 }));
	}

	@Test
	public void anIntOptionWritesItsValue() {
		assertArrayEquals(new byte[] { 3, 6, 10, 0, 0, 2 }, new IntOption((byte) 3, 0x0A000002).toBytes());
		assertFalse(IpcpPacket.createWithAddress((byte) 1, "10.0.0.2").hasEmptyAddressOption());
	}
}
