/*
 * Parses and serialises one attribute in the layout drawn below. The top bit of the first byte
 * selects whether the two value bytes hold the value itself or the length of a following variable
 * value. Attributes built from a type and value always use the fixed four-byte form.
 */
package ike.payload;

import com.elviro.common.ByteUtils;

/*
 	0                   1                   2                   3
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |A|       Attribute Type        |    AF=0  Attribute Length     |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |                   AF=1  Attribute Value                       |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   .                   AF=0  Attribute Value                       .
   .                                                               .
*/

public class IkeAttribute {

	private byte format;
	private byte firstByte;
	private byte attributeType;
	/**
	 * Number of bytes this attribute occupies in the buffer; it stays 4 for the fixed form.
	 */
	private int length = 4;
	private short attributeValue;
	private byte[] variableValue = null;

	public IkeAttribute(byte[] pdu, int offset, int length) {
		
		firstByte = pdu[offset];
		format = (byte) ((firstByte >> 7) & 0x1);
		// Only the second byte is taken as the type; the low bits of the first byte are kept only
		// inside firstByte.
		attributeType = (byte) (pdu[offset + 1]);
		attributeValue = ByteUtils.bytesToShortBEAt(pdu, offset + 2);
		if (format == 0) {
			// AF=0: the two bytes are the value's length, and the value follows them
			this.length = 4 + (attributeValue & 0xFFFF);
			// For example, a length word of 0x0010 gives length 20 and copies 16 bytes from offset
			// + 4. The mask keeps a length word above 32767 from turning negative.
			this.variableValue = ByteUtils.copyRange(pdu, offset + 4, this.length - 4);
		}
	}
	
	/**
	 * firstByte 0x80 sets the AF bit, so toBytes writes four bytes and getLength keeps returning
	 * 4.
	 */
	public IkeAttribute(byte attributeType, short attributeValue) {
		this.format = (byte) 0x80;
		this.firstByte = (byte) 0x80;
		this.attributeType = attributeType;
		this.attributeValue = attributeValue;
	}

	public byte[] toBytes() {
		byte[] result = new byte[4];
		result[0] = this.firstByte;
		result[1] =  this.attributeType;
		System.arraycopy(ByteUtils.shortToBytesBE(this.attributeValue), 0, result, 2, 2);
		// The first byte comes from firstByte, not format, so setFormat does not change the
		// serialised form.
		return variableValue == null ? result : ByteUtils.concat(result, variableValue);
	}

	public byte getFormat() {
		return format;
	}

	public void setFormat(byte format) {
		this.format = format;
	}

	public byte getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(byte attributeType) {
		this.attributeType = attributeType;
	}


	public short getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(short attributeValue) {
		this.attributeValue = attributeValue;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return "type: " + this.attributeType + "   value: " + this.attributeValue;
	}
	
	
}
