/*
 * Reader thread that receives datagrams from one DatagramTransport and wraps each with that
 * transport in a DatagramHolder. It offers the holder to a PacketQueue and wakes one consumer only
 * when the offer succeeds. When a static RateSettings collector is set, every listener adds its
 * received byte counts to it. shutdown clears the running flag before closing the transport, so an
 * exception raised by the closed transport is not logged.
 */
package app.net3;

import java.net.DatagramPacket;

import app.logging.LogConfig;
import com.elviro.common.CommonUtils;
import net.jalvovik.DatagramHolder;

import org.apache.log4j.Logger;

/**
 * 
 *   Primary packet reader thread.
 *  
 */
public class UdpListenerThread extends Thread 
{
	private static Logger log = LogConfig.getLogger(UdpListenerThread.class);
	
	private PacketQueue packetQueue;
	
	private DatagramTransport socket = null;
	
	private boolean running = true;
	
	/**
	 * With the default offset of 50, each receive has room for 1600 - 50 = 1550 bytes of data.
	 */
	private int bufferSize = 1600;
	
	/**
	 * Received data is written starting at this index, so the first offset bytes of each buffer
	 * stay unused by receive.
	 */
	private int offset = 50;

	private static RateSettings statsCollector = null;
	
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * The new size applies from the next loop pass, because a buffer is allocated on each pass. It
	 * must exceed offset; otherwise DatagramPacket rejects the negative length with
	 * IllegalArgumentException, which the loop logs on every pass.
	 */
	public void setBufferSize(int size) {
		this.bufferSize = size;
	}	
	
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}	
	
	public UdpListenerThread(PacketQueue queue, DatagramTransport socket)
	{
		packetQueue = queue;
		this.socket = socket;
	}	

	public void shutdown()
	{
		if (log.isDebugEnabled()) {
			log.debug("ready to distory udp listener");
		}
		running = false;
		if (socket != null) 
		{	
			log.debug("distory UDP(Simulator) socket of listener:" + socket);
			socket.close();
		}
	}

	@Override
	public void run()
	{
		receiveLoop();
	}
	
	private void receiveLoop() {
		DatagramPacket packet = null;
		DatagramHolder param = null;
		
		while (running) {
			try {
				//Create a buffer, limit the expanding of the buffer.
				byte buffer[] = new byte[bufferSize];
				// The DatagramHolder queued below keeps this packet and its array. Reusing one
				// buffer would therefore overwrite packets still waiting in the queue.
				packet = new DatagramPacket(buffer, this.offset, buffer.length - this.offset);
				// With no transport the loop sleeps a second and warns, repeating on each pass
				// while running.
				if (socket == null) {
					CommonUtils.sleep(1000);
					log.warn("The datagram socket is null.");
					continue ;
				}
				socket.receive(packet);
				
				// Empty datagrams are neither counted nor queued.
				if (packet.getLength() == 0) {
					continue ;
				}
				if (log.isDebugEnabled()) {
				}
				// The counter is shared by all listeners. It counts every non-empty packet,
				// including ones the queue then refuses.
				if ( statsCollector != null )
				{
					//update bytes counter
					statsCollector.addBytes(packet.getLength());
				}
				param = new DatagramHolder(packet, socket);
				//Add to queue
				if (packetQueue.offer(param) != 0) 
				{
					// A non-zero offer result means the queue refused the packet. The packet is
					// dropped after these logs and no consumer is woken.
					log.error("System busy caused by udp listener!\nlistener:" + socket.getLocalPort());
					log.error(packet.getAddress() + "/" + packet.getPort());
					log.error("packetQueue:" + packetQueue.hashCode());
					log.error("Message queue overFlow,failed to insert data into the queue");
					//Can't insert to the queue because the queue has its max size.
				} 
				else 
				{
					packetQueue.wakeOne();
				}
			}
			catch (Exception e) {
				// Exceptions after shutdown are ignored. An IllegalArgumentException whose message
				// is "received illegal package" is skipped silently; any other exception is logged
				// and the loop continues.
				if ( this.running ) {
					if ( e instanceof IllegalArgumentException ) {
						if ( ( e.getMessage() != null ) && e.getMessage().equalsIgnoreCase("received illegal package") ) {
							continue ;
						}
						log.error(e, e);
					} else {
						log.error(e, e);
					}
				}
			}
		}
	}
	
	/**
	 * @return Returns the socket.
	 */
	public DatagramTransport getSocket() {
		return socket;
	}
	/**
	 * Static, so setting it affects every listener instance, including ones already running.
	 */
	public static void setStatsCollector(RateSettings collector) {
		statsCollector = collector;
	}
	public PacketQueue getPacketQueue() {
		return packetQueue;
	}
}
