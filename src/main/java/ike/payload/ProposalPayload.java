/*
 * Parses a proposal, then its transforms one after another, each starting where the previous one's
 * payloadLength ends. updateLength recomputes payloadLength and transformCount from the SPI size
 * and the current transform list. toBytes writes the header, fixed fields, optional SPI and each
 * transform in list order, and logs when the total disagrees with payloadLength.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class ProposalPayload extends IkePayload {

	private byte proposalNumber;
	private byte protocolId;
	private byte spiSize;
	private byte transformCount;
	private byte[] spi;
	private List<IkeTransformPayload> transforms = new ArrayList<IkeTransformPayload>();

	public ProposalPayload(byte[] pdu, int offset, int length) {
		super(pdu, offset, length);

		this.payloadType = 2;
		
		this.proposalNumber = ByteUtils.byteAt(pdu, offset + 4);
		this.protocolId = ByteUtils.byteAt(pdu, offset + 5);
		this.spiSize = ByteUtils.byteAt(pdu, offset + 6);
		this.transformCount = ByteUtils.byteAt(pdu, offset + 7);
		if (spiSize > 0) {
			this.spi = ByteUtils.copyRange(pdu, offset + 8, spiSize);
		}

		// nextOffset is relative to offset; for example, spiSize 4 puts the first transform at
		// offset + 12.
		int nextOffset = 8 + spiSize;

		for (int i = 0; i < transformCount; i++) {
			logger.isDebugEnabled();
			// Stops before reading past the range the caller gave, even if transformCount promises
			// more transforms.
			if (length - nextOffset <= 0) {
				logger.error("Parse ISAKMP Proposal payload error.");
				break;
			}
			IkeTransformPayload trans = new IkeTransformPayload(pdu, offset + nextOffset, length - nextOffset);
			nextOffset += trans.payloadLength;
			((List) this.transforms).add(trans);
		}
	}
	
	@Override
	public void updateLength() {
		// The length is 8 fixed bytes plus the SPI plus each transform's stored length. For
		// example, spiSize 4 with transforms of 20 and 24 bytes gives 56. The transforms' own
		// lengths are used as stored, not recomputed.
		int l = 8 + spiSize;
		for (IkeTransformPayload trans : (List<IkeTransformPayload>) (List) this.transforms) {
			l += trans.getPayloadLength();
		}
		this.payloadLength = (short) l;
		this.transformCount = (byte) transforms.size();
	}

	@Override
	public byte[] toBytes() {
		byte[] result = ByteUtils
				.concat(ByteUtils.concat(
						ByteUtils.concat(ByteUtils.concat(super.toBytes(), proposalNumber), protocolId), spiSize),
						transformCount);
		if (spiSize > 0) {
			result = ByteUtils.concat(result, spi);
		}
		for (IkeTransformPayload trans : (List<IkeTransformPayload>) (List) this.transforms) {
			result = ByteUtils.concat(result, trans.toBytes());
		}
		if (result.length != this.getPayloadLength()) {
			logger.error("build proposal error.");
			logger.error("Expected length:" + this.getPayloadLength() + "   real length:" + result.length);
		}
		return result;
	}

	public byte getProposalNumber() {
		return proposalNumber;
	}

	public void setProposalNumber(byte proposalNumber) {
		this.proposalNumber = proposalNumber;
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

	public byte getTransformCount() {
		return transformCount;
	}

	public void setTransformCount(byte transformCount) {
		this.transformCount = transformCount;
	}
	public List<IkeTransformPayload> getTransforms() {
		return transforms;
	}

	/**
	 * Replacing the list recomputes length and count at once, so the header matches the new list.
	 */
	public void setTransforms(List<IkeTransformPayload> transforms) {
		this.transforms = transforms;
		this.updateLength();
	}

	public byte[] getSpi() {
		return spi;
	}

	/**
	 * spiSize follows the new SPI, but payloadLength does not, so call updateLength before
	 * toBytes. A null spi throws here.
	 */
	public void setSpi(byte[] spi) {
		this.spi = spi;
		this.spiSize = (byte) spi.length;
	}
	
	
}
