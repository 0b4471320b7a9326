/*
 * Sends query datagrams to a name server on the local host over an AES-wrapped UDP socket and logs
 * what comes back. start must run first: it launches a UdpListenerThread that fills replyQueue and
 * a worker thread that drains it. sendQuery only sends and returns null at once, so replies show
 * up only in the log. stop clears running and wakes the queue so the worker loop can end.
 */
package app.jalrero;

import com.elviro.common.ByteUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

import app.net3.AesDatagramSocket;
import app.net3.DatagramTransport;
import app.net3.FilteringDatagramSocket;
import app.net3.PacketQueue;
import app.net3.UdpListenerThread;

import net.jalvovik.DatagramHolder;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class JalreroNotifier
{
	private static Logger logger = LogConfig.getLogger(JalreroNotifier.class);
	private static JalreroNotifier instance = new JalreroNotifier();
	private boolean running = true;
	private PacketQueue replyQueue = new PacketQueue(1000,"JalreroServerReplyQueue");
	
	private DatagramTransport socket = null;

	public static JalreroNotifier getInstance()
	{
		return instance;
	}

	private JalreroNotifier()
	{
		try
		{
			socket = new AesDatagramSocket(new FilteringDatagramSocket());
		}
		catch (SocketException e)
		{
			logger.error(e,e);
		}
	}
	
	public String sendQuery(String jalrero) throws Exception{
		byte type = JalreroMessageType.QUERY_REQUEST;
		String content = "jalrero="+jalrero;
		byte[] data = ByteUtils.concat(ByteUtils.byteToArray(type), content.getBytes());
		DatagramPacket handshakeRequest = new DatagramPacket(data, 0, data.length, InetAddress.getByName("127.0.0.1"), 7088);
		socket.send(handshakeRequest);
		return null;
	}

	public void start()
	{
		new UdpListenerThread(replyQueue,socket).start();
		new JalreroNotifierReplyWorker().start();
	}
	
	public void stop(){
		running = false;
		replyQueue.wakeOne();
	}
	
	public static void main(String[] args)
	{
		getInstance().start();
		try
		{
			getInstance().sendQuery("demo.jalrero.example");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Reads only the type byte and never parses the payload, so update and query replies are just
	 * logged at debug.
	 */
	private class JalreroNotifierReplyWorker extends Thread
	{
		public void run()
		{
			DatagramHolder holder = null;
			while (running)
			{
				holder = (DatagramHolder) replyQueue.poll();

				if (holder == null)
				{
					// When the queue is empty, the worker waits up to 5 s before rechecking
					// running. So stop takes effect within that time, or sooner when the queue is
					// woken.
					replyQueue.waitFor(5000);
					continue;

				}
				DatagramPacket packet = holder.getPacket();
				byte[] buffer = packet.getData();
				int offset = packet.getOffset();
				int length = packet.getLength();
				byte[] data = ByteUtils.copyRange(buffer, offset, length);
				
				byte type = ByteUtils.byteAt(data, 0);

				switch (type)
				{
				case JalreroMessageType.UPDATE_REPLY:
					if (logger.isDebugEnabled())
					{
						logger.debug("update reply comed from:"+packet.getSocketAddress());
					}
					break;
				case JalreroMessageType.QUERY_REPLY:
					if (logger.isDebugEnabled())
					{
						logger.debug("query reply");
					}
					
					break;
				default:
					logger.error("Receive unknown request type:"+type+"  The request is coming from "+packet.getSocketAddress());
					break;
				}

			}
		}
	}

}
