/*
 * Reassembles length-prefixed frames from a SocketChannel across several reads: a 4-byte
 * big-endian length header, then that many body bytes. When a read comes up short, storeRemainder
 * keeps the bytes already received, in headerRemainder or bodyRemainder, and raises hasRemainder.
 * The next processRemainder call resumes from that state, first finishing the header if needed and
 * then the body. A complete body becomes the data of the supplied DatagramPacket, which is offered
 * to the PacketQueue. The state is then cleared for the next frame.
 */
package app.net2;

import app.logging.LogConfig;

import com.elviro.common.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import app.net3.PacketQueue;

import org.apache.log4j.Logger;

/**
 * UDP data's Reader
 * 
 */
public class UdpChannelReader {

	private static Logger logger = LogConfig.getLogger(UdpChannelReader.class);

	private SocketChannel channel = null;

	/**
	 * processRemainder does nothing unless this is true.
	 */
	private boolean hasRemainder = false;// partial data pending flag

	/**
	 * Zero means the 4-byte header is still incomplete; otherwise it is the full body length
	 * decoded from the header.
	 */
	private int remainLength = 0;// length of the pending data

	/**
	 * Header bytes received so far, fewer than 4.
	 */
	byte[] headerRemainder = null;

	/**
	 * Body bytes received so far, fewer than remainLength.
	 */
	byte[] bodyRemainder = null;

	
	public UdpChannelReader(SocketChannel channel) {
		this.channel = channel;
	}
	
	private void resetState() {
		remainLength = 0;
		hasRemainder = false;
		headerRemainder = null;
		bodyRemainder = null;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	public boolean hasRemainder() {
		return hasRemainder;
	}

	public void setHasRemainder(boolean hasRemainder) {
		this.hasRemainder = hasRemainder;
	}

	/**
	 * Stores the pending bytes in place of any earlier remainder rather than appending to it.
	 */
	public void storeRemainder(ByteBuffer buffer, int dataLength) throws IOException {
		storeRemainder(buffer, dataLength, false);
	}

	/**
	 * Takes the bytes between the buffer's position and limit; dataLength 0 files them as header
	 * bytes, anything else as body bytes. With partial set, they are appended to an existing
	 * remainder. The flags are set even when the buffer is empty.
	 */
	public void storeRemainder(ByteBuffer buffer, int dataLength, boolean partial) throws IOException {
		this.hasRemainder = true;
		this.remainLength = dataLength;
		if (logger.isDebugEnabled()) {
			logger.debug("store Current Remain Bytes, dataLength:" + dataLength);
		}
		if (partial) {
			System.out.println("store Current Remain Bytes, dataLength:" + dataLength);
		}
		if (buffer.remaining() == 0) { return; }
		byte[] remain = new byte[buffer.remaining()];
		buffer.get(remain);
		if (dataLength == 0) {
			if (partial && headerRemainder != null) {
				headerRemainder = ByteUtils.concat(headerRemainder, remain);
			} else {
				setHeaderRemainder(remain);
			}
		} else {
			if (partial && bodyRemainder != null) {
				bodyRemainder = ByteUtils.concat(bodyRemainder, remain);
			} else {
				setBodyRemainder(remain);
			}
		}

	}

	/**
	 * @param buffer
	 * @param packet
	 * @param queue
	 * @throws IOException
	 */
	public void processRemainder(ByteBuffer buffer, DatagramPacket packet, PacketQueue queue) throws IOException {

		if (!hasRemainder) { return; }
		if (logger.isDebugEnabled()) {
			logger.debug("process remain data, the dataLength:" + remainLength);
		}
		if (remainLength == 0) {
			// Reads only what the header still lacks, e.g. 3 bytes when 1 header byte is already
			// held, so no body bytes are consumed here.
			int availbleLength = headerRemainder == null ? 4 : 4 - headerRemainder.length;
			buffer.clear();
			buffer.limit(availbleLength);
			int readBytes = channel.read(buffer);// read the data from channel
			buffer.flip();
			// A negative count means end of stream, so the channel is closed and the pending state
			// is left as it is.
			if (readBytes < 0) {
				channel.close();
				return;
			} else if (readBytes == 0) {
				return;
			} else if (readBytes < availbleLength) {
				logger.warn("The data length is read partly!");
				storeRemainder(buffer, remainLength, true);
				return;
			}
			byte[] availble = new byte[availbleLength];
			buffer.get(availble);
			// Joins the stored header bytes and the new ones into the full 4-byte length.
			availble = headerRemainder != null ? ByteUtils.concat(headerRemainder, availble) : availble;
			remainLength = ByteUtils.bytesToIntBEAt(availble, 0);
		}
		int beReadLength = bodyRemainder == null ? 0 : bodyRemainder.length;
		// The body already held cannot exceed the declared length, and what is still missing must
		// fit in the buffer; either breach throws.
		if (remainLength < beReadLength) { throw new IOException("The data length is invalide!"); }
		// For example, a length of 100 with 30 body bytes held asks for 70 more.
		int availbleLength = remainLength - beReadLength;
		if (availbleLength > buffer.capacity()) { throw new IOException("The data length is invalide!"); }
		buffer.clear();
		buffer.limit(availbleLength);
		int readBytes = channel.read(buffer);
		buffer.flip();
		if (readBytes < 0) {
			channel.close();
			return;
		} else if (readBytes == 0 && availbleLength > 0) {
			return;
		} else if (readBytes < availbleLength) {
			// Saves the short body read with the now-known length, so the next call skips the
			// header step.
			storeRemainder(buffer, remainLength, true);
			return;
		}
		byte[] availble = new byte[availbleLength];
		buffer.get(availble);
		availble = bodyRemainder != null ? ByteUtils.concat(bodyRemainder, availble) : availble;
		packet.setData(availble);
		// A nonzero result means the queue refused the packet; it is only logged, and one waiter
		// is woken only on success.
		int n = queue.offer(packet);
		if (n != 0) {
			logger.error("System busy caused by UDP simulator!");
			logger.error("Message queue overFlow，failed to insert data into the receive queue");
		} else {
			queue.wakeOne();
		}
		// The state is cleared whether or not the queue took the packet, so that frame is dropped
		// on overflow.
		this.resetState();
	}

	public byte[] getHeaderRemainder() {
		return headerRemainder;
	}

	public void setHeaderRemainder(byte[] headerRemainBytes) {
		this.headerRemainder = headerRemainBytes;
	}

	public byte[] getBodyRemainder() {
		return bodyRemainder;
	}

	public void setBodyRemainder(byte[] currentRemainBytes) {
		this.bodyRemainder = currentRemainBytes;
	}

	public int getRemainLength() {
		return remainLength;
	}

	public void setRemainLength(int currentRemainLength) {
		this.remainLength = currentRemainLength;
	}

}
