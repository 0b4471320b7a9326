/*
 * Runs the name server. start binds an AES-wrapped UDP socket on port 7088; a UdpListenerThread
 * queues incoming datagrams, and one worker thread handles them in arrival order. Update requests
 * are checked against a password derived from the user and the name, then record the sender's
 * source address in a JalreroCache; query requests read that cache. Every reply goes back to the
 * request's source address through the holder's router, as a type byte plus "errorCode=N,"
 * followed by key=value fields.
 */
package app.jalrero;

import com.elviro.common.ByteUtils;
import com.elviro.common.DelimitedParams;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

import app.net3.AesDatagramSocket;
import app.net3.FilteringDatagramSocket;
import app.net3.PacketQueue;
import app.net3.UdpListenerThread;

import net.jalvovik.DatagramHolder;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class JalreroUpdateServer
{
	private static Logger logger = LogConfig.getLogger(UdpListenerThread.class);
	private boolean running = true;
	/**
	 * Kept only in memory, so records last as long as this object and are subject to the cache's
	 * eviction.
	 */
	private JalreroCache cache = new JalreroCache();
	private PacketQueue requestQueue = new PacketQueue(1000,"JalreroClientRequestQueue");

	public void start()
	{
		logger.info("Start jalrero server");
		try
		{
			// If binding fails, the exception is logged and no worker is started.
			new UdpListenerThread(requestQueue,new AesDatagramSocket(new FilteringDatagramSocket(7088))).start();
			new JalreroServerRequestWorker().start();
		}
		catch (SocketException e)
		{
			logger.error(e,e);
		}
	}
	
	public void stop(){
		logger.info("Stop jalrero server");
		running = false;
		requestQueue.wakeOne();
	}
	
	private void handleUpdate(DatagramHolder holder,String content){
		String user = DelimitedParams.getString(content, "usr");
		String pwd = DelimitedParams.getString(content, "pwd");
		String jalrero = DelimitedParams.getString(content, "jalrero");
		String ip = holder.getPacket().getAddress().getHostAddress();
		
		// The expected secret is PasswordUtil.encrypt of the user plus the name. verifyPassword
		// treats pwd as the stored hash, hashes this value and compares the two, which matches
		// what JalreroClient sends when encryptedPwd is that same value.
		String passwordInDb = PasswordUtil.encrypt(user+jalrero);
		if(passwordInDb==null){
			logger.error("The user is not exist!refuse update ip:"+ip +"  for jalrero:"+jalrero);
			sendReply(holder, JalreroMessageType.UPDATE_REPLY, JalreroMessageType.ERROR_NO_USER, "usr="+user+",ip="+ip+",jalrero="+jalrero);
			return;
		}
		if(PasswordUtil.verifyPassword(pwd, passwordInDb)){
			JalreroEntry entry = cache.updateEntry(user,jalrero, ip);
			// Success replies also carry the update time and the previous address from the updated
			// entry.
			sendReply(holder, JalreroMessageType.UPDATE_REPLY, JalreroMessageType.ERROR_NONE, "ip="+ip+",jalrero="+jalrero+",updatetime="+entry.getUpdateTime()+",lastip="+entry.getLastIp()+",lastipupdatetime="+entry.getLastIpUpdateTime());
			
		}else{
			logger.error("The user password error!refuse update ip:"+ip +"  for jalrero:"+jalrero+". The user is:"+user);
			sendReply(holder, JalreroMessageType.UPDATE_REPLY, JalreroMessageType.ERROR_BAD_PASSWORD, "usr="+user+",ip="+ip+",jalrero="+jalrero);
		}
	}
	
	/**
	 * A missing name gives ERROR_NO_RECORD with an empty ip field, e.g. type byte 13 followed by
	 * "errorCode=1,ip=,jalrero=x".
	 */
	private void handleQuery(DatagramHolder holder,String content){
		String jalrero = DelimitedParams.getString(content, "jalrero");
		JalreroEntry entry = cache.getEntry(jalrero);
		if(entry==null){
			sendReply(holder, JalreroMessageType.QUERY_REPLY, JalreroMessageType.ERROR_NO_RECORD, "ip="+""+",jalrero="+jalrero);
		}else{
			String ip = entry.getIp();
			sendReply(holder, JalreroMessageType.QUERY_REPLY, JalreroMessageType.ERROR_NONE, "ip="+ip+",jalrero="+jalrero+",updatetime="+entry.getUpdateTime()+",lastip="+entry.getLastIp()+",lastipupdatetime="+entry.getLastIpUpdateTime());
		}
	}
	
	/**
	 * Send failures are only logged, and the worker goes on to the next request.
	 */
	private void sendReply(DatagramHolder holder,byte type,int errorCode,String content){
		content = "errorCode="+errorCode+","+content;
		if(logger.isDebugEnabled()){
			logger.debug("send:"+content);
		}
		byte[] data = ByteUtils.concat(ByteUtils.byteToArray(type), content.getBytes());
		try
		{
			DatagramPacket handshakeReply = new DatagramPacket(data, 0, data.length, holder.getPacket().getSocketAddress());
			holder.getRouter().send(handshakeReply);
		}
		catch (SocketException e)
		{
			logger.error(e,e);
		}
		catch (IOException e)
		{
			logger.error(e,e);
		}
	}

	public static void main(String[] args)
	{
		new JalreroUpdateServer().start();

	}
	
	private class JalreroServerRequestWorker extends Thread
	{
		public void run()
		{
			DatagramHolder holder = null;
			while (running)
			{
				holder = (DatagramHolder) requestQueue.poll();

				if (holder == null)
				{
					requestQueue.waitFor(5000);
					continue;

				}
				DatagramPacket packet = holder.getPacket();
				byte[] buffer = packet.getData();
				int offset = packet.getOffset();
				int length = packet.getLength();
				byte[] data = ByteUtils.copyRange(buffer, offset, length);

				// first byte is the message type, the rest is the text payload
				byte type = ByteUtils.byteAt(data, 0);

				// Everything after the type byte is decoded with the platform default charset and
				// read by key.
				byte[] content = ByteUtils.copyRange(data, 1, data.length - 1);
				String stContent = new String(content);
				switch (type)
				{
				case JalreroMessageType.UPDATE_REQUEST:
					if (logger.isDebugEnabled())
					{
						logger.debug("update request comed from:"+packet.getSocketAddress());
						// Debug logging masks the pwd value up to the next comma.
						logger.debug("The content:"+stContent.replaceAll("pwd=[^,]*", "pwd=***"));
					}
					handleUpdate(holder,stContent);
					break;
				case JalreroMessageType.QUERY_REQUEST:
					if (logger.isDebugEnabled())
					{
						logger.debug("Query request:"+stContent);
					}
					handleQuery(holder,stContent);
					
					break;
				default:
					logger.error("Receive unknown request type:"+type+"  The request is coming from "+packet.getSocketAddress());
					break;
				}

			}
		}
	}

}
