/*
 * Reads or builds an identification payload: ID type, three protocol-and-port bytes and the
 * identification data, placed after the generic header.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

import java.net.InetAddress;

public class IdentificationPayload extends IkePayload {
	private byte idType = (byte) -1;
	private byte[] protocolAndPort;
	private byte[] identificationData;

	public IdentificationPayload(byte[] pdu, int offset, int length) {
		super(pdu, offset, length);
		this.payloadType = 5;
		this.idType = ByteUtils.byteAt(pdu, offset + 4);
		this.protocolAndPort = ByteUtils.copyRange(pdu, offset + 5, 3);

		// The data runs from offset + 8 to the end given by the header length; for example,
		// payloadLength 12 gives 4 bytes.
		this.identificationData = ByteUtils.copyRange(pdu, offset + 8, getPayloadLength() - 8);
	}

	/**
	 * payloadLength starts at 8 for the header and fixed fields and grows by the address length.
	 * An IPv4 address therefore gives 12 and an IPv6 address gives 24.
	 */
	public IdentificationPayload(byte idType, InetAddress ip) {
		this.payloadLength = 8;
		this.payloadType = 5;
		this.nextPayload = 8;
		this.idType = idType;
		this.protocolAndPort = ByteUtils.hexToBytes("11:01:f4");
		this.identificationData = ip.getAddress();
		this.payloadLength += this.identificationData.length;
	}
	
	
	@Override
	public void updateLength(){
		;
	}
	
	@Override
	public byte[] toBytes() {
		byte[] result = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(super.toBytes(),idType),protocolAndPort),identificationData);
		
		// A mismatch is only logged; the bytes are returned anyway.
		if (result.length != this.getPayloadLength()) {
			logger.error("build Identification  error.");
			logger.error("Expected length:" + this.getPayloadLength() + "   real length:" + result.length);
		}
		return result;
	}

	public byte getIdType() {
		return idType;
	}

	public byte[] getProtocolAndPort() {
		return protocolAndPort;
	}

	public byte[] getIdentificationData() {
		return this.identificationData;
	}
}
