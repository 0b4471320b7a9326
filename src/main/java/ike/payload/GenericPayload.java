/*
 * Holds an unparsed payload as a raw byte range and writes that range back unchanged.
 */
package ike.payload;

import com.elviro.common.ByteUtils;

public class GenericPayload extends IkePayload {

	private byte[] data;

	public GenericPayload(byte[] pdu, int offset, int length) {
		this.payloadLength = (short) length;
		// When the range is the whole array, the array is kept without copying and stays shared
		// with the caller.
		if (offset == 0 && pdu.length == length) {
			this.data = pdu;
		} else {
			this.data = ByteUtils.copyRange(pdu, offset, length);
		}
	}

	@Override
	public void updateLength() {
		
	}

	@Override
	public byte[] toBytes() {
		return this.data;
	}

}
