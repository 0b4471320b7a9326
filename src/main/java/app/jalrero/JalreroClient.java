/*
 * Sends query and update requests to name servers over an AES-wrapped UDP socket and waits for the
 * answers. Each request calls ensureWorkers, sets the name's error code to ERROR_NO_RESPONSE,
 * sends one datagram per server and blocks in awaitReply on the cache monitor. A reply worker
 * drains replyQueue, which a UdpListenerThread fills. For each reply it records the error code; on
 * success it also stores the entry in cache and calls notifyAll, so the waiting caller can read
 * the result.
 */
package app.jalrero;

import com.elviro.common.ByteUtils;
import com.elviro.common.DelimitedParams;
import com.elviro.common.encrypt.Md5Hasher;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import app.net3.AesDatagramSocket;
import app.net3.DatagramTransport;
import app.net3.FilteringDatagramSocket;
import app.net3.PacketQueue;
import app.net3.UdpListenerThread;

import net.jalvovik.DatagramHolder;

import app.logging.LogConfig;

import com.elviro.vpn.common.ConfigManager;

import org.apache.log4j.Logger;

public class JalreroClient
{
	private static Logger logger = LogConfig.getLogger(JalreroClient.class);
	/**
	 * Filled once, by the constructor of the single instance. Every request without a named server
	 * goes to all of these.
	 */
	private static List<String> defaultServers = new ArrayList<String>();

	private static JalreroClient instance = new JalreroClient();

	private boolean running = true;
	private PacketQueue replyQueue = new PacketQueue(1000, "JalreroServerReplyQueue");

	private DatagramTransport socket = null;

	/**
	 * Holds the answers stored by the reply worker, keyed by name. The object itself is also the
	 * monitor that awaitReply waits on.
	 */
	private Hashtable<String, JalreroEntry> cache = new Hashtable<String, JalreroEntry>();
	/**
	 * Last error code per name. ERROR_NO_RESPONSE marks a request that is still waiting for an
	 * answer.
	 */
	private Hashtable<String, Integer> errorCodes = new Hashtable<String, Integer>();
	private JalreroClientReplyWorker replyWorker = null;
	
	/**
	 * Last address logged by a successful update reply, so repeats of the same address are not
	 * logged again at info.
	 */
	private String lastReportedIp = "";

	public static JalreroClient getInstance()
	{
		return instance;
	}

	private JalreroClient()
	{
		// jalreroServers, a comma-separated list, stands for the default servers when set
		String servers = ConfigManager.getValueOrDefault("jalreroServers", "");
		if (servers.length() > 0)
		{
			defaultServers.addAll(Arrays.asList(servers.split(",")));
		}
		else
		{
			defaultServers.add("ns1.jalrero.example");
			defaultServers.add("ns2.jalrero.example");
			defaultServers.add("ns3.jalrero.example");
			defaultServers.add("ns4.dyn.example");
		}
		try
		{
			socket = new AesDatagramSocket(new FilteringDatagramSocket());
		}
		catch (SocketException e)
		{
			logger.error(e, e);
		}
	}

	public String resolve(String jalrero,boolean force)throws Exception{
		return resolveVia(jalrero,force,null);
	}
	
	/**
	 * Returns the recorded address text for the name, or null when no entry exists after the wait.
	 * With force set, a cached entry younger than 5 s is returned with no network traffic. An
	 * older entry, or force unset, sends a new query.
	 */
	public String resolveVia(String jalrero,boolean force, String defaultServer) throws Exception
	{
		if(force){
			JalreroEntry entry = (JalreroEntry)cache.get(jalrero);
			if(entry!=null){
				// Example: an entry updated 3000 ms ago is returned at once, while one updated
				// 6000 ms ago falls through to a new query.
				if(System.currentTimeMillis() - entry.getUpdateTime()>5000){
					
				}else{
					if (logger.isDebugEnabled())
					{
						logger.debug("Query jalrero:" + jalrero+" in cache");
					}
					return entry.getIp();
				}
			}
		}
		ensureWorkers();
		
		// Set before sending, so awaitReply keeps waiting until the reply worker overwrites it
		// with the server's code.
		errorCodes.put(jalrero, JalreroMessageType.ERROR_NO_RESPONSE);
		byte type = JalreroMessageType.QUERY_REQUEST;
		String content = "jalrero=" + jalrero;
		// Wire format: one message-type byte, followed by comma-separated key=value text that here
		// holds only the name.
		byte[] data = ByteUtils.concat(ByteUtils.byteToArray(type), content.getBytes());

		if (defaultServer == null)
		{
			for (String host : defaultServers)
			{
				try
				{
					DatagramPacket handshakeRequest = new DatagramPacket(data, 0, data.length, InetAddress.getByName(host), 7088);
					socket.send(handshakeRequest);
				}
				catch (Exception e)
				{
					logger.error("send to host:" + host, e);
				}
			}
		}
		else
		{
			try
			{
				DatagramPacket handshakeRequest = new DatagramPacket(data, 0, data.length, InetAddress.getByName(defaultServer), 7088);
				socket.send(handshakeRequest);
			}
			catch (Exception e)
			{
				logger.error("send to host:" + defaultServer, e);
			}
		}
		// Several servers may answer. The entry read here reflects whatever replies the worker has
		// handled by this point.
		awaitReply(jalrero);
		JalreroEntry entry = (JalreroEntry)cache.get(jalrero);
		if(entry==null)
			return null;
		else
			return entry.getIp();
	}
	
	/**
	 * Sends the name, the user and an MD5 hash string of encryptedPwd to every default server.
	 * Returns ERROR_NONE when an entry for the name appears in cache, otherwise the recorded error
	 * code. Example: if no server answers, the code stays ERROR_NO_RESPONSE (4), which is logged
	 * and returned.
	 */
	public int updateRecord(String jalrero,String user,String encryptedPwd) throws Exception{
		ensureWorkers();
		byte type = JalreroMessageType.UPDATE_REQUEST;
		String content = "jalrero=" + jalrero+",usr="+user+",pwd="+Md5Hasher.getDefaultInstance().hashToString(encryptedPwd);
		byte[] data = ByteUtils.concat(ByteUtils.byteToArray(type), content.getBytes());
		
		// Removing the old entry first means the check after awaitReply only sees an entry stored
		// after this point.
		cache.remove(jalrero);
		
		errorCodes.put(jalrero, JalreroMessageType.ERROR_NO_RESPONSE);
		for (String host : defaultServers)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Send jalrero update request to: " + host);
			}
			try
			{
				DatagramPacket handshakeRequest = new DatagramPacket(data, 0, data.length, InetAddress.getByName(host), 7088);
				socket.send(handshakeRequest);
			}
			catch (Exception e)
			{
				logger.error("send to host:" + host, e);
			}

		}
		awaitReply(jalrero);
		if(cache.get(jalrero)==null){
			logger.warn("Error code:"+errorCodes.get(jalrero)+". "+describeError(errorCodes.get(jalrero)));
			return errorCodes.get(jalrero);
		}else{
			return JalreroMessageType.ERROR_NONE;
		}
	}
	
	/**
	 * Waits up to 5 s for the reply worker to record an answer for the name; it notifies on the
	 * cache once an answer arrives.
	 */
	private void awaitReply(String jalrero) throws InterruptedException
	{
		synchronized (cache)
		{
			long deadline = System.currentTimeMillis() + 5000;
			long remaining = 5000;
			// The remaining time is recomputed after each wake, so the total wait stays near 5 s
			// even when a notify for another name ends wait early. The loop ends when this name's
			// code changes or time runs out.
			while (errorCodes.get(jalrero) == JalreroMessageType.ERROR_NO_RESPONSE && remaining > 0)
			{
				cache.wait(remaining);
				remaining = deadline - System.currentTimeMillis();
			}
		}
	}

	public int getErrorCode(String jalrero){
		return errorCodes.get(jalrero);
	}
	
	private String describeError(int errorCode){
		String errorMsg = null;
		switch(errorCode){
		case JalreroMessageType.ERROR_NONE:
			errorMsg = "no error";
			break;
		case JalreroMessageType.ERROR_NO_RECORD:
			errorMsg = "no jalrero record error!";
			break;
		case JalreroMessageType.ERROR_NO_USER:
			errorMsg = "the jalrero user don't exist!";
			break;
		case JalreroMessageType.ERROR_BAD_PASSWORD:
			errorMsg = "the jalrero password is wrong!";
			break;
		case JalreroMessageType.ERROR_NO_RESPONSE:
			errorMsg = "Can't access the jalrero server or the server didn't give any response.";
			break;
			default:
				errorMsg = "unkown error code:"+errorCode;
		}
		
		return errorMsg;
	}
	
	/**
	 * Starts the listener and the reply worker on the first request only. A non-null replyWorker
	 * marks them as started.
	 */
	private void ensureWorkers(){
		if(replyWorker==null){
			new UdpListenerThread(replyQueue, socket).start();
			replyWorker = new JalreroClientReplyWorker();
			replyWorker.start();
		}
	}

	/**
	 * Clears running and wakes the queue so the worker's loop can see the flag, then stops the
	 * worker thread.
	 */
	public void stop()
	{
		running = false;
		replyQueue.wakeOne();
		replyWorker.stop();
		replyWorker = null;
	}

	public static void main(String[] args)
	{
		try
		{
			String jalrero = "demo.jalrero.example";
			String user = "jalrero";
			getInstance().updateRecord(jalrero, user, PasswordUtil.encrypt(user+jalrero));
			System.out.println(getInstance().resolve(jalrero,false));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sole consumer of replyQueue. Each datagram's error code is stored for its name before the
	 * type is examined, even when the type is unknown.
	 */
	private class JalreroClientReplyWorker extends Thread
	{
		public void run()
		{
			DatagramHolder holder = null;
			while (running)
			{
				holder = (DatagramHolder) replyQueue.poll();

				// When the queue is empty, the worker waits up to 5 s for a packet and then
				// rechecks running.
				if (holder == null)
				{
					replyQueue.waitFor(5000);
					continue;

				}
				DatagramPacket packet = holder.getPacket();
				byte[] buffer = packet.getData();
				int offset = packet.getOffset();
				int length = packet.getLength();
				byte[] data = ByteUtils.copyRange(buffer, offset, length);

				byte type = ByteUtils.byteAt(data, 0);
				
				byte[] content = ByteUtils.copyRange(data, 1, data.length - 1);
				String stContent = new String(content);
				
				int errorCode = DelimitedParams.getInt(stContent, "errorCode");
				String jalrero = DelimitedParams.getString(stContent, "jalrero");
				errorCodes.put(jalrero, errorCode);
				
				if (logger.isDebugEnabled())
				{
					logger.debug("Get response from server:"+packet.getSocketAddress()+". The content is /"+stContent+"/");
				}
				
				switch (type)
				{
				case JalreroMessageType.UPDATE_REPLY:
					if (logger.isDebugEnabled())
					{
						logger.debug("Got update reply comed from:" + packet.getSocketAddress());
						
					}
					String user = DelimitedParams.getString(stContent, "usr");
					if(errorCode == JalreroMessageType.ERROR_NONE){
						String ip = DelimitedParams.getString(stContent, "ip");
						
						JalreroEntry entry = new JalreroEntry(user, jalrero, ip);
						cache.put(jalrero, entry);
						if(!lastReportedIp.equals(ip)){
						{
							logger.info("The jalrero update is successful. "+jalrero+":"+ip);
							lastReportedIp = ip;
						}
						}
						// Wakes every caller in awaitReply. Each one rechecks its own name's error
						// code.
						synchronized (cache)
						{
							cache.notifyAll();
						}
					}else{
						// Failed updates are logged but send no notify. The waiting caller reads
						// the new code on its next wake-up.
						if (errorCode == JalreroMessageType.ERROR_NO_RECORD)
						{
							logger.error("The jalrero user("+user+") don't have that resource!");
						}
						if (errorCode == JalreroMessageType.ERROR_NO_USER)
						{
							logger.error("The jalrero user("+user+") don't exist!");
						}
						if (errorCode == JalreroMessageType.ERROR_BAD_PASSWORD)
						{
							logger.error("The jalrero user("+user+") update password is error!");
						}
					}
					break;
				case JalreroMessageType.QUERY_REPLY:
					if (logger.isDebugEnabled())
					{
						logger.debug("Got query reply comed from:" + packet.getSocketAddress());

					}
					if(errorCode == JalreroMessageType.ERROR_NONE){
						String ip = DelimitedParams.getString(stContent, "ip");
						JalreroEntry entry = (JalreroEntry)cache.get(jalrero);
						// A first answer creates an entry with user "query". For a known name, a
						// changed address moves the old one into the lastIp fields. Only existing
						// entries get their time refreshed here; new ones take it from the
						// constructor.
						if(entry==null){
							entry = new JalreroEntry("query",jalrero, ip);
							logger.info("Got jalrero ip: " + ip);
						}else{
							if(entry.getIp().equals(ip)){
								if (logger.isDebugEnabled())
								{
									logger.info("Got jalrero ip: " + ip + ". The ip is not changed.");
								}
								
							}else{
								entry.setLastIp(entry.getIp());
								entry.setLastIpUpdateTime(entry.getUpdateTime());
								entry.setIp(ip);
								logger.info("Got the new ip: " + ip);
							}
							entry.setUpdateTime(System.currentTimeMillis());
						}
						cache.put(jalrero, entry);
						synchronized (cache)
						{
							cache.notifyAll();
						}
					}else{
						if (jalrero.indexOf("dummy")>=0)
						{
							logger.debug(stContent);
						}else{
							logger.error(stContent);
						}
						
					}
					
					break;
				default:
					logger.error("Received unknown request type:" + type + "  The request is coming from " + packet.getSocketAddress());
				}

			}
		}
	}
}
