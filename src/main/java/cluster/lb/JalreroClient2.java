/*
 * Sends a host query as a UDP datagram to a load balancer on the local host at port 7088, and logs
 * the typed replies that come back. One shared instance owns an AES-wrapped filtering socket and a
 * 1000-slot reply queue. start3 must run before a query so that the listener thread is already
 * feeding the queue that ReplyWorker drains. stop clears running and wakes the worker.
 * queryJalrero always returns null, and replies are only logged by their first byte.
 */
package cluster.lb;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

import app.net3.AesDatagramSocket;
import app.net3.DatagramTransport;
import app.net3.FilteringDatagramSocket;
import app.net3.UdpListenerThread;
import app.net3.PacketQueue;

import net.jalvovik.DatagramHolder;

import app.logging.LogConfig;

import com.elviro.common.ByteUtils;

import org.apache.log4j.Logger;

/**
 * This class simulate the behavior of JALRERO server to access 
 * the cluster load-balancer server.
 */
public class JalreroClient2 {

	private static Logger log = LogConfig.getLogger(JalreroClient2.class);

	private static JalreroClient2 instance = new JalreroClient2();

	private boolean running = true;

	private PacketQueue replyQueue = new PacketQueue(1000, "JalreroServerReplyQueue");
	
	private DatagramTransport socket = null;
	
	public static JalreroClient2 getInstance() {
		return instance;
	}
	
	private JalreroClient2() {
		try {
			// On SocketException the error is logged and socket stays null.
			socket = new AesDatagramSocket(new FilteringDatagramSocket());
		} catch (SocketException e) {
			log.error(e, e);
		}
	}

	public String queryJalrero(String jalrero) throws Exception {
		
		byte type = LoadBalancePolicy.MSG_QUERY_HOST;
		
		String data = "jalrero="+jalrero;
		// The message is one type byte (12) followed by "jalrero=<name>" in the platform charset;
		// "first.jalrero.example" gives 1 + 29 = 30 bytes.
		byte[] reply = ByteUtils.concat(ByteUtils.byteToArray(type),data.getBytes());

		DatagramPacket pkReply = new DatagramPacket(reply,
				0, reply.length, InetAddress.getByName("127.0.0.1"), 7088);
		socket.send(pkReply);
		return null;
	}

	/**
	 * Start listening for replies and the thread that processes them.
	 */
	public void start3() {

		
		UdpListenerThread udpListener = new UdpListenerThread(replyQueue,socket);
		udpListener.start();
		
		new ReplyWorker().start();
	}

	public void stop() {
		running = false;
		// Waking the queue lets a worker blocked in waitFor see running == false at once.
		replyQueue.wakeOne();
	}

	private class ReplyWorker extends Thread {

		@Override
		public void run() {

			byte[] remainStream = null;

			while (running) {
				

				DatagramHolder hold = (DatagramHolder) replyQueue.poll();
				if (hold == null) {
					// An empty poll waits on the queue instead of spinning, then loops back to
					// recheck running.
					replyQueue.waitFor(5000);
					continue;
				}

				DatagramPacket pk = hold.getPacket();
				byte[] buffer = pk.getData();
				int readLen = pk.getLength();
				// Only the packet's valid range is copied, because the backing buffer can be
				// longer than the datagram received.
				byte[] stream = ByteUtils.copyRange(buffer,
						pk.getOffset(), readLen);
				
				// The first byte is the message type from LoadBalancePolicy, matched against the
				// reply codes.
				byte type = ByteUtils.byteAt(stream, 0);
				
				switch(type) {

				case LoadBalancePolicy.MSG_UPDATE_HOST_REPLY:
					if(log.isDebugEnabled()) {
						log.debug("update reply comed from:" + pk.getSocketAddress());
					}
					break;

				case LoadBalancePolicy.MSG_QUERY_HOST_REPLY:
					if(log.isDebugEnabled()) {
						log.debug("query reply");
					}
					break;
					
				default:
					log.error("Receive unknown request type:" + type + "  The request is coming from " 
						+ pk.getSocketAddress());
					break;
				}

					

			}// end while
		}
	}

	
	

	public static void main(String[] args) {
		// The listener is started before the query is sent, so that a fast reply is already queued
		// for the worker.
		JalreroClient2.getInstance().start3();
		
		try {
			JalreroClient2.getInstance().queryJalrero("first.jalrero.example");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
