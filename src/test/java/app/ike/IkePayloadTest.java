/*
 * Parses hand-built ISAKMP messages with PayloadBuffer and requires toBytes to rebuild exactly the
 * same bytes. MAIN_MODE_1 is a format string whose %s takes a 16-hex-digit initiator cookie. Other
 * main mode variants are made by replacing parts of its hex. selectProposal needs a
 * SecurityAssociation attached first, and it fills the IkeKeys it is given with the chosen cipher
 * and group. The quick mode message is checked for its payload count, the SPI of the first
 * proposal and the nonce length.
 */
package app.ike;

import static org.junit.Assert.*;

import com.elviro.common.ByteUtils;

import org.junit.Test;

/**
 * ISAKMP messages parse and build back byte for byte: the hashes of IKE are taken over the
 * rebuilt payloads.
 */
public class IkePayloadTest {
	/** Main mode 1: SA (AES-256, SHA-1, PSK, group 2) and the RFC 3947 vendor id. */
	static final String MAIN_MODE_1 = "%s0000000000000000011002000000000000000068"
			+ "0d00003800000001000000010000002c01010001000000240101000080010007800e0100800200028003000180040002800b0001800c2a30"
			+ "000000144a131c81070358455c5728f20e95452f";

	/** Quick mode 1 before encryption: HASH, SA (ESP AES-256 in UDP transport), Ni, IDci, IDcr, NAT-OAi/r. */
	static final String QUICK_MODE_1 = "111213141516171821222324252627280810200011223344000000ac"
			+ "01000018aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"
			+ "0a00003400000001000000010000002801030401c0ffee010000001c010c00008001000180020e10800400048005000280060100"
			+ "05000014bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb"
			+ "0500000c011106a5c0000202" + "1500000c011106a5c0000201"
			+ "1500000c01000000c0000202" + "0000000c01000000c0000201";

	static byte[] hex(String hex) {
		return ByteUtils.hexToBytes(hex);
	}

	@Test
	public void mainModeProposalRoundTripsAndIsChosen() {
		// Each case fills the %s slot with its own initiator cookie.
		byte[] data = hex(String.format(MAIN_MODE_1, "a1a2a3a4a5a6a7a8"));
		PayloadBuffer message = new PayloadBuffer(data, 0, data.length);
		assertArrayEquals(data, message.toBytes());

		SecurityAssociation sa = new SecurityAssociation();
		IkeKeys keys = new IkeKeys(sa);
		// The SA has to be attached before selectProposal is called.
		message.setSecurityAssociation(sa);
		assertTrue(message.selectProposal(keys));
		// After a successful choice, keys reports the cipher type and Diffie-Hellman group taken
		// from the offered transform.
		assertEquals(7, keys.getCipherType());
		assertEquals(2, keys.getDhGroupId());

		// group 14 is not offered by this server
		data = hex(String.format(MAIN_MODE_1, "b1b2b3b4b5b6b7b8").replace("80040002", "8004000e"));
		message = new PayloadBuffer(data, 0, data.length);
		message.setSecurityAssociation(sa);
		// When no offered transform is acceptable, selectProposal returns false.
		assertFalse(message.selectProposal(new IkeKeys(sa)));

		// a life duration of a day comes in the variable-length form (AF=0), four bytes long
		data = hex(String.format(MAIN_MODE_1, "c1c2c3c4c5c6c7c8").replace("800c2a30", "000c000400015180")
				.replace("000000000068", "00000000006c").replace("0d000038", "0d00003c")
				.replace("0000002c01", "0000003001").replace("0000002401", "0000002801"));
		// The other replacements raise the enclosing length fields by the four extra bytes, so the
		// longer message still parses and rebuilds unchanged.
		message = new PayloadBuffer(data, 0, data.length);
		assertArrayEquals(data, message.toBytes());
		message.setSecurityAssociation(sa);
		// A life duration in the variable-length form must not stop the proposal from being
		// chosen.
		assertTrue(message.selectProposal(new IkeKeys(sa)));
	}

	@Test
	public void quickModePayloadsRoundTrip() {
		byte[] data = hex(QUICK_MODE_1);
		// The array length equals the length field in the message header.
		assertEquals(0xac, data.length);
		PayloadBuffer message = new PayloadBuffer(data, 0, data.length);
		// The seven payloads are the ones listed in QUICK_MODE_1's comment.
		assertEquals(7, message.getPayloads().size());
		assertEquals("c0ffee01", ByteUtils.toHex(message.getSaPayload().getFirstProposal().getSpi(), ""));
		assertEquals(16, message.getNoncePayload().getNonce().length);
		assertArrayEquals(data, message.toBytes());
	}
}
