/*
 * Acts as a main mode initiator over two loopback UDP sockets against ServiceStarter.handle.
 * NetworkSettings supplies the remote address and the pre-shared key. The first exchange sends
 * MAIN_MODE_1 and checks the responder cookie and the single transform chosen. The second exchange
 * is built by hand with a key exchange payload, a nonce and two NAT-D payloads, using a
 * Diffie-Hellman key pair on IkeKeys' group parameters. The test checks the responder's public
 * value and its NAT-D hash, and then recomputes SKEYID_d to compare with the SA.
 */
package app.ike;

import static org.junit.Assert.*;

import app.esp.EspPacket;

import com.elviro.common.ByteUtils;
import com.elviro.common.NetworkSettings;

import ike.payload.NatDPayload;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The IKE responder answers main mode 1 and 3 as an initiator expects, and both sides come to the
 * same SKEYID from the pre-shared key and the Diffie-Hellman exchange.
 */
public class ServiceStarterTest {

	@Test(timeout = 10000)
	public void mainModeAnswersProposalAndKeyExchange() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		NetworkSettings.getInstance().setRemoteAddress(local);
		// The code set here is the pre-shared key the responder uses, and the same text keys the
		// HMAC below.
		NetworkSettings.getInstance().setCode("test-psk");
		// Both sockets use ephemeral ports on 127.0.0.1. The client socket's address is where the
		// responder sends its replies.
		DatagramSocket server = new DatagramSocket(0, local);
		DatagramSocket client = new DatagramSocket(0, local);
		byte[] cookie = ByteUtils.hexToBytes("c1c2c3c4c5c6c7c8");

		byte[] reply = exchange(server, client, ByteUtils.hexToBytes(String.format(IkePayloadTest.MAIN_MODE_1, "c1c2c3c4c5c6c7c8")));
		PayloadBuffer mm2 = new PayloadBuffer(reply, 0, reply.length);
		// The responder registers the SA under the initiator cookie, which lets the test read the
		// responder cookie it chose.
		SecurityAssociation sa = SecurityAssociation.findByInitiatorSpi(cookie);
		assertArrayEquals(sa.getResponderSpi(), mm2.getRespCookie());
		assertEquals(1, mm2.getSaPayload().getFirstProposal().getTransforms().size());
		assertEquals(7, mm2.getPayloads().size());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
		generator.initialize(new DHParameterSpec(IkeKeys.group1Prime, IkeKeys.generator));
		KeyPair pair;
		// Key pairs are generated again until the public value encodes to exactly 128 bytes. The
		// hand-written payload header fixes its length at 0x84, which is 132, the 4-byte header
		// plus 128.
		do {
			pair = generator.generateKeyPair();
		} while (IkeKeys.encodeDhKeyBytes((DHPublicKey) pair.getPublic()).length != 128);
		byte[] ke = IkeKeys.encodeDhKeyBytes((DHPublicKey) pair.getPublic());
		byte[] ni = new byte[16];
		byte[] body = ByteUtils.concat(new byte[][] { ByteUtils.hexToBytes("0a000084"), ke, ByteUtils.hexToBytes("14000014"), ni,
				ByteUtils.hexToBytes("14000018"), new byte[20], ByteUtils.hexToBytes("00000018"), new byte[20] });
		// The header is the two cookies, 8 fixed bytes and a big-endian length. 28 is the header's
		// own size, so the length covers the whole message.
		byte[] header = ByteUtils.concat(new byte[][] { cookie, sa.getResponderSpi(), ByteUtils.hexToBytes("0410020000000000"),
				ByteUtils.intToBytesBE(28 + body.length) });
		reply = exchange(server, client, ByteUtils.concat(header, body));
		PayloadBuffer mm4 = new PayloadBuffer(reply, 0, reply.length);
		// getNonce returns the payload's data here, which is the responder's public value.
		byte[] serverKe = mm4.getKePayload().getNonce();
		assertEquals(128, serverKe.length);
		// The third payload is expected to be the NAT-D hash of both cookies and the address and
		// port the responder saw the client at, as natD computes it.
		assertArrayEquals(natD(cookie, sa.getResponderSpi(), local, client.getLocalPort()),
				((NatDPayload) mm4.getPayloads().get(2)).getNonce());

		KeyAgreement agreement = KeyAgreement.getInstance("DH");
		agreement.init(pair.getPrivate());
		// The server's public value is rebuilt with the client's own Diffie-Hellman parameters, so
		// both sides agree on the same shared secret.
		agreement.doPhase(IkeKeys.createDhPublicKey(((DHPublicKey) pair.getPublic()).getParams(), serverKe), true);
		Mac prf = Mac.getInstance("HmacSHA1");
		// An HMAC keyed by the pre-shared key over the initiator nonce and then the responder
		// nonce gives SKEYID, which becomes the key of the next HMAC.
		prf.init(new SecretKeySpec("test-psk".getBytes(), "HmacSHA1"));
		prf.update(ni);
		prf.update(mm4.getNoncePayload().getNonce());
		// SKEYID_d = prf(SKEYID, g^xy | CKY-I | CKY-R | 0)
		prf.init(new SecretKeySpec(prf.doFinal(), "HmacSHA1"));
		prf.update(agreement.generateSecret());
		prf.update(cookie);
		prf.update(sa.getResponderSpi());
		prf.update((byte) 0);
		// The SA's configuration must hold the same SKEYID_d, which shows both sides derived it
		// from the same inputs.
		assertArrayEquals(prf.doFinal(), sa.getConfig().getSkeyidD());
		server.close();
		client.close();
	}

	/** Sends one IKE message as port 4500 carries it and returns the reply without the marker. */
	private static byte[] exchange(DatagramSocket server, DatagramSocket client, byte[] message) throws Exception {
		// Messages on port 4500 carry a marker in front of the IKE data. The reply carries it too,
		// and copyRange drops its first four bytes.
		byte[] data = ByteUtils.concat(EspPacket.emptySpi, message);
		ServiceStarter.handle(server, new DatagramPacket(data, data.length, client.getLocalSocketAddress()));
		DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
		client.receive(reply);
		return ByteUtils.copyRange(reply.getData(), 4, reply.getLength() - 4);
	}

	/**
	 * NAT-D value: SHA-1 over the initiator cookie, the responder cookie, the raw IPv4 address and
	 * the port as two big-endian bytes.
	 */
	private static byte[] natD(byte[] icky, byte[] rcky, InetAddress address, int port) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		sha1.update(icky);
		sha1.update(rcky);
		sha1.update(address.getAddress());
		sha1.update(ByteUtils.shortToBytesBE((short) port));
		return sha1.digest();
	}
}
