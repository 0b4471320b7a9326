/*
 * NAT discovery payload reusing NoncePayload with payloadType 20; ones built in code start with
 * payloadLength 24.
 */
package ike.payload;

public class NatDPayload extends NoncePayload {

	public NatDPayload(byte[] pdu, int offset, int length) {
		super(pdu,offset,length);
		this.payloadType = 20;
	}
	
	public NatDPayload() {
		super();
		this.payloadType = 20;
		this.payloadLength = 24;
	}



}
