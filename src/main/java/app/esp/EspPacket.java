/*
 * Parses incoming ESP datagrams and builds outgoing ones. The constructor reads the 4-byte SPI and
 * the sequence in place over the packet's buffer. A zero SPI marks plaintext and exposes the rest
 * as a PayloadBuffer; otherwise the matching SecurityAssociation is looked up and the IV copied.
 * Callers then check verifyIntegrity before decrypt, and both use that association's keys. encrypt
 * is the static reverse path: it pads, encrypts and appends a truncated HMAC.
 */
package app.esp;

import app.ike.IkeKeys;
import app.ike.PayloadBuffer;
import app.ike.SecurityAssociation;
import app.logging.DumpUtil;
import app.logging.LogConfig;

import com.elviro.common.ByteUtils;

import java.net.DatagramPacket;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

public class EspPacket {
	private static Logger logger = LogConfig.getLogger(EspPacket.class);
	public static final byte[] emptySpi = new byte[4];
	/**
	 * Bytes of truncated HMAC at the end of each encrypted packet.
	 */
	public static final int hashLength = 12;
	/**
	 * SPI (4 bytes) plus sequence number (4 bytes).
	 */
	public static final int headerLength = 8;

	private static Random random = new SecureRandom();
	private int spi;
	private byte[] spiBytes;
	private int sequence;
	private PayloadBuffer payload;
	private byte[] data;
	private int offset;
	private int length;

	private int blockSize;
	private byte[] iv;
	private byte[] decoded;

	private SecurityAssociation securityAssociation = null;

	/**
	 * Keeps a reference to the packet's backing array rather than a copy, so later changes to that
	 * buffer change this packet.
	 */
	public EspPacket(DatagramPacket packet) {
		data = packet.getData();
		offset = packet.getOffset();
		length = packet.getLength();

		if (length < headerLength) {
			throw new IllegalArgumentException("ESP packet too short: "
					+ length + " from " + packet.getSocketAddress());
		}

		spi = ByteUtils.bytesToIntBEAt(data, offset);
		spiBytes = ByteUtils.copyRange(data, offset, 4);
		if (spi == 0) { // plaintext
			// The payload starts right after the SPI; the sequence below is still read from the
			// next 4 bytes.
			payload = new PayloadBuffer(data, offset + 4, length - 4);
		}

		sequence = ByteUtils.bytesToIntBEAt(data, offset + 4);

		if (!isPlaintext()) {
			securityAssociation = SecurityAssociation
					.findByIv(spiBytes);
			// For an unknown SPI, securityAssociation stays null, so verifyIntegrity returns
			// false.
			if (securityAssociation == null) {
				logger.warn("Get invalide ESP data. The source: "
						+ packet.getSocketAddress() + " data length:"
						+ packet.getLength());
				return;
			}
			blockSize = securityAssociation.getConfig().getIvSize();
			// Needs room for header, IV and HMAC: with a 16-byte IV the packet must be at least 8
			// + 16 + 12 = 36 bytes; otherwise the association is dropped so the packet fails
			// verification.
			if (blockSize < 0
					|| length < headerLength + blockSize + hashLength
					|| data.length < headerLength + blockSize + hashLength) {
				logger.warn("Get invalide ESP data. The source: "
						+ packet.getSocketAddress() + " data length:"
						+ packet.getLength());
				securityAssociation = null;
				return;
			}
			iv = new byte[blockSize];
			System.arraycopy(data, offset + 8, iv, 0, blockSize);
		}
	}

	public boolean verifyIntegrity() {
		if (securityAssociation == null) {
			return false;
		}
		// The HMAC covers everything from offset up to the trailing hash, while the received hash
		// is read from the end of the backing array.
		byte[] expectedHash = securityAssociation.getConfig()
				.computeTruncatedHmac(false, data, offset,
						length - hashLength);
		if (logger.isDebugEnabled()) {
			logger.debug("Expected esp hash: "
					+ ByteUtils.toHex(expectedHash));
			byte[] realHash = ByteUtils.copyRange(data,
					data.length - hashLength, hashLength);
			if (logger.isDebugEnabled()) {
				logger.debug("real esp hash: "
						+ ByteUtils.toHex(realHash));
			}
		}
		if (ByteUtils.rangeEquals(data, data.length - hashLength,
				expectedHash, 0, hashLength)) {
			return true;
		} else {
			String error = "Get error esp data. The source: "
					+ securityAssociation.getClientAddress() + "   The spi: "
					+ ByteUtils.toHex(spiBytes);
			// The detailed hex dumps are written only when DumpUtil.checkAndStore(error) returns
			// false.
			if (!DumpUtil.checkAndStore(error)) {
				logger.warn(error);
				logger.info("Expected esp hash: "
						+ ByteUtils.toHex(expectedHash));
				byte[] realHash = ByteUtils.copyRange(data,
						data.length - hashLength, hashLength);
				logger.info("real esp hash: "
						+ ByteUtils.toHex(realHash));
				logger.info("raw: " + ByteUtils.toHex(data));
				logger.info("Decode data: " + ByteUtils.toHex(decoded));
			}
			return false;
		}
	}

	/**
	 * Requires a non-null association, e.g. after verifyIntegrity returned true. Decrypts from
	 * just past header and IV up to the hash with the initiator key; the result is kept for the
	 * error dump in verifyIntegrity.
	 */
	public byte[] decrypt() {
		decoded = securityAssociation.getConfig().cryptSegment(false,
				securityAssociation.getConfig()
						.getInitiatorEspEncryptKey(), iv, data, offset + 8
						+ blockSize, data.length - 8 - blockSize
						- hashLength);
		return decoded;
	}

	public static byte[] encrypt(SecurityAssociation sa, byte[] plaintext) {
		IkeKeys keys = sa.getConfig();

		// Each call consumes the association's next sequence number, written big-endian after the
		// salt.
		byte[] prefix = ByteUtils.concat(sa.getSalt(),
				ByteUtils.intToBytesBE(sa.nextSequence()));

		byte[] iv = new byte[keys.getIvSize()];
		random.nextBytes(iv);

		// Pads so that plaintext plus the two trailer bytes fills whole blocks: 20 bytes with a
		// 16-byte block gives 22 % 16 = 6, padLen 10, total 32.
		int rem = (plaintext.length + 2) % keys.getIvSize();
		int padLen = 0;
		if (rem != 0) {
			padLen = keys.getIvSize() - rem;
		}

		byte proto = 0x11;

		byte[] padding = new byte[padLen];
		// Padding bytes count up from 1: 1, 2, ..., padLen.
		for (int i = 1; i <= padding.length; i++) {
			padding[i - 1] = (byte) i;
		}

		// The trailer is the pad length followed by a protocol byte.
		byte[] padLenProto = new byte[] { (byte) padLen, proto };
		byte[] pt = ByteUtils.concat(new byte[][] { plaintext, padding,
				padLenProto });

		// Outgoing traffic uses the responder key, the counterpart of the initiator key used in
		// decrypt.
		byte[] ciphertext = keys.cryptBlocks(false,
				keys.getResponderEspEncryptKey(), iv, pt, false);
		byte[] data = ByteUtils.concat(new byte[][] { prefix, iv,
				ciphertext });

		// Result layout: salt-and-sequence prefix, IV, ciphertext, then a truncated HMAC computed
		// over all of those.
		return ByteUtils.concat(data, keys.computeTruncatedHmac(true, data,
				0, data.length));
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public boolean isPlaintext() {
		if (spi == 0)
			return true;
		return false;
	}

	public boolean isEncrypted() {
		if (spi != 0)
			return true;
		return false;
	}

	public int getSpi() {
		return spi;
	}

	public byte[] getSpiBytes() {
		return spiBytes;
	}

	public void setSpi(int spi) {
		this.spi = spi;
	}

	public PayloadBuffer getPayload() {
		return payload;
	}

	public void setPayload(PayloadBuffer payload) {
		this.payload = payload;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public SecurityAssociation getSecurityAssociation() {
		return securityAssociation;
	}

}
