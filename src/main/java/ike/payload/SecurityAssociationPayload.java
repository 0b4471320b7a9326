/*
 * Parses a security association payload: a four-byte DOI and situation word, the situation's low
 * three bits as flags, then proposals packed back to back until the header length is used up.
 * updateLength has every proposal recompute its own length before summing them. Calling it on the
 * SA therefore refreshes both the SA and the proposal lengths before toBytes.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class SecurityAssociationPayload extends IkePayload {
	private int doi;
	private int situation;
	public boolean identityOnly = true;
	public boolean secrecy = false;
	public boolean integrity = false;
	private ProposalPayload firstProposal;
	private List<ProposalPayload> proposals = new ArrayList<ProposalPayload>();

	public SecurityAssociationPayload(byte[] pdu, int offset, int length) {
		super(pdu, offset, length);
		this.payloadType = 1;
		this.doi = ByteUtils.bytesToIntBEAt(pdu, offset + 4);
		this.situation = ByteUtils.bytesToIntBEAt(pdu, offset + 8);
		// Bit 0 is identityOnly, bit 1 secrecy and bit 2 integrity; for example, situation 0x5
		// sets identityOnly and integrity.
		identityOnly = ((this.situation & 0x1) == 1);
		secrecy = (((this.situation >> 1) & 0x1) == 1);
		integrity = (((this.situation >> 2) & 0x1) == 1);
		// Proposals start after the 4-byte header, the DOI and the situation.
		int nextOffset = 4 + 4 + 4;

		while (payloadLength - nextOffset > 0) {
			ProposalPayload proposal = new ProposalPayload(pdu, offset + nextOffset, payloadLength - nextOffset);
			// A proposal length of 0 or less ends the loop; otherwise nextOffset would stop
			// advancing.
			if (proposal.getPayloadLength() <= 0) {
				break;
			}
			((List) this.proposals).add(proposal);
			nextOffset += proposal.getPayloadLength();
		}

		// the first proposal is only remembered when there is exactly one
		if (proposals.size() == 1) {
			this.firstProposal = (ProposalPayload) this.proposals.get(0);
		}
	}

	@Override
	public void updateLength() {

		// 12 fixed bytes plus each proposal's length after that proposal has recomputed its own.
		int length = 12;
		for (ProposalPayload proposal : (List<ProposalPayload>) (List) this.proposals) {
			proposal.updateLength();
			length += proposal.getPayloadLength();
		}
		this.payloadLength = (short) length;
	}

	@Override
	public byte[] toBytes() {
		byte[] result = ByteUtils.concatInt(ByteUtils.concatInt(super.toBytes(), doi), situation);
		// An empty or null list throws rather than producing an SA with no proposals.
		if (this.proposals == null) {
			throw new IllegalArgumentException("The proposal is null.");
		}
		if (this.proposals.isEmpty()) {
			throw new IllegalArgumentException("The proposal is empty.");
		}
		for (ProposalPayload trans : (List<ProposalPayload>) (List) this.proposals) {
			result = ByteUtils.concat(result, trans.toBytes());
		}

		if (result.length != this.getPayloadLength()) {
			logger.error("build sa error.");
			logger.error("Expected length:" + this.getPayloadLength() + "   real length:" + result.length);
		}

		return result;
	}

	public int getDoi() {
		return doi;
	}

	public void setDoi(int doi) {
		this.doi = doi;
	}

	public int getSituation() {
		return situation;
	}

	public void setSituation(int situation) {
		this.situation = situation;
	}

	public ProposalPayload getFirstProposal() {
		return firstProposal;
	}

	public void setFirstProposal(ProposalPayload firstProposal) {
		this.firstProposal = firstProposal;
	}

	public List<ProposalPayload> getProposals() {
		return proposals;
	}
	
	
}
