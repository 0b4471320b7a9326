/*
 * Parses a delete payload into its DOI bytes, protocol id, SPI size, SPI count and packed SPI
 * list, and writes them back after the generic header. The IkePayload constructor reads the 4-byte
 * header first, and the fields are then read at fixed offsets after it.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

public class DeletePayload extends IkePayload {

	private byte[] doi;
	private byte protocolId;
	private byte spiSize;
	private short numberOfSpi;
	private byte[] spis;

	public DeletePayload(byte[] pdu, int offset, int length) {
		super(pdu, offset, length);
		this.payloadType = 12;
		this.doi = ByteUtils.copyRange(pdu, offset + 4, 4);
		this.protocolId = ByteUtils.byteAt(pdu, offset + 8);
		this.spiSize = ByteUtils.byteAt(pdu, offset + 9);
		this.numberOfSpi = ByteUtils.bytesToShortBEAt(pdu, offset + 10);
		// The SPIs are stored back to back. For example, spiSize 4 and numberOfSpi 3 copy 12 bytes
		// starting at offset + 12.
		this.spis = ByteUtils.copyRange(pdu, offset + 12, spiSize * numberOfSpi);
	}

	public byte[] getDoi() {
		return doi;
	}

	public void setDoi(byte[] doi) {
		this.doi = doi;
	}

	public byte getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(byte protocolId) {
		this.protocolId = protocolId;
	}

	public byte getSpiSize() {
		return spiSize;
	}

	public void setSpiSize(byte spiSize) {
		this.spiSize = spiSize;
	}

	public short getNumberOfSpi() {
		return numberOfSpi;
	}

	public void setNumberOfSpi(short numberOfSpi) {
		this.numberOfSpi = numberOfSpi;
	}

	public byte[] getSpis() {
		return spis;
	}

	public void setSpis(byte[] spis) {
		this.spis = spis;
	}

	/**
	 * Leaves payloadLength as parsed, so changing fields through the setters does not recompute
	 * the header length.
	 */
	@Override
	public void updateLength() {
		
	}

	@Override
	public byte[] toBytes() {
		// Fields are appended in the same order the constructor read them.
		byte[] result = ByteUtils.concat(
				ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(super.toBytes(), doi), protocolId),
						spiSize), numberOfSpi), spis);
		return result;
	}
	

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Number of SPI: " + this.getNumberOfSpi());
		result.append("\n");
		result.append("Size of SPI: " + this.getSpiSize());
		result.append("\n");
		for (int i = 0; i < this.getNumberOfSpi(); i++) {
			// SPI i is the slice starting at i * spiSize; with spiSize 4, SPI 2 starts at byte 8.
			byte[] spi = ByteUtils.copyRange(this.getSpis(), i * getSpiSize(), getSpiSize());
			result.append("SPI " + i + " : " + ByteUtils.toHex(spi));
			result.append("\n");
		}
		return result.toString();
	}

}
