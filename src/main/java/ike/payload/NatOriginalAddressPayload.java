/*
 * Parses an original-address payload. The address family byte at offset + 4 selects a 4- or
 * 16-byte address read from offset + 8, which is logged at debug level. The bytes at offset + 5 to
 * + 7 are not parsed, so toBytes writes reserved2 and port from their initial zeros.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NatOriginalAddressPayload extends IkePayload {

	private byte addressFamily = 0;
	private byte reserved2 = 0;
	private short port = 0;
	private byte[] address;

	public NatOriginalAddressPayload(byte[] pdu, int offset, int length) {
		super(pdu, offset, length);
		
		this.payloadType = 21;
		addressFamily = ByteUtils.byteAt(pdu, offset + 4);
		// address family 1 is IPv4 (4 bytes), otherwise IPv6 (16 bytes)
		address = ByteUtils.copyRange(pdu, offset + 8, addressFamily == 1 ? 4 : 16);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("ip: " + InetAddress.getByAddress(address));
			}
		} catch (UnknownHostException e) {
			logger.error(e, e);
		}

	}

	@Override
	public void updateLength() {

	}

	@Override
	public byte[] toBytes() {
		return ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(super.toBytes(), addressFamily),
				reserved2), port), address);
	}

}
