/*
 * Parses and rebuilds a notify payload: DOI, protocol id, SPI size, message type, optional SPI and
 * optional notification data. The header length decides how much is read. The length passed in is
 * only compared with it and logged, and parsing goes on in either case.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

public class NotifyPayload extends IkePayload {

	private byte[] doi;
	private byte protocolId;
	private byte spiSize;
	private short notifyMessageType;
	private byte[] spi;

	private byte[] notificationData;

	public NotifyPayload(byte[] pdu, int offset, int length) {
		super(pdu, offset, length);
		this.payloadType = 11;

		if (length > this.getPayloadLength()) {
			if (logger.isDebugEnabled()) {
				// The logged tail runs to the end of pdu, not just to offset + length.
				logger.debug("The length is larger than expected. The rest data is: "
						+ ByteUtils.toHex(ByteUtils.copyRange(pdu, offset + getPayloadLength(), pdu.length - offset - getPayloadLength())));
			}

		} else if (length < this.getPayloadLength()) {
			logger.error("The Notification length is less than expected. The expected is " + this.getPayloadLength()
					+ ". The real length:" + length);
		}

		this.doi = ByteUtils.copyRange(pdu, offset + 4, 4);
		
		this.protocolId = ByteUtils.byteAt(pdu, offset + 8);
		this.spiSize = ByteUtils.byteAt(pdu, offset + 9);
		this.notifyMessageType = ByteUtils.bytesToShortBEAt(pdu, offset + 10);
		if (logger.isDebugEnabled()) {
			logger.debug("Notify Message Type: " + this.notifyMessageType);
		}

		// With spiSize 0 no SPI is stored, so spi stays null and toBytes skips it.
		if (spiSize > 0) {
			this.spi = ByteUtils.copyRange(pdu, offset + 12, spiSize);
		}
		// The data is whatever the header length leaves after the 12 fixed bytes and the SPI. For
		// example, payloadLength 20 with spiSize 4 copies 4 bytes from offset + 16.
		int realDataLength = this.getPayloadLength() - 12 - spiSize;
		if (realDataLength > 0) {
			this.notificationData = ByteUtils.copyRange(pdu, offset + 12 + spiSize, this.getPayloadLength() - 12 - spiSize);
			if (logger.isDebugEnabled()) {

				// new String uses the platform default charset, so binary data logs as garbled
				// text; the hex line below shows the exact bytes.
				logger.debug("Notification: " + new String(notificationData));
				logger.debug("Notification data: " + ByteUtils.toHex(notificationData));
			}
		}
	}
	
	@Override
	public void updateLength(){
		;
	}


	@Override
	public byte[] toBytes() {
		byte[] result = ByteUtils.concat(
				ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(super.toBytes(), doi), protocolId), spiSize),
				notifyMessageType);
		if (spi != null) {
			result = ByteUtils.concat(result, spi);
		}
		if (notificationData != null) {
			result = ByteUtils.concat(result, notificationData);
		}
		return result;
	}
}
