/*
 * Bridges a tunnel device and UDP: UdpReceiver writes each received datagram payload to the
 * device, and TapReader sends each packet read from the device to the peer. main sets client mode
 * when run with no arguments, or server mode on the port given as the first argument. start8 then
 * runs setup, which starts the VPN and opens the device, before launching both threads. The
 * threads share socket, peerAddress and peerPort: the receiver opens the socket and records the
 * latest sender, which the reader uses as the destination in server mode.
 */
package vpn.client;

import app.logging.LogConfig;

import app.net3.DatagramTransport;
import app.net3.FilteringDatagramSocket;
import app.net3.UdpSimulatorLegacy;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.TunDeviceFactory;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Receive tun packets from socket and transmit to device.
 * Read packets from device and send to socket.
 */
public class TapRelay
{

	private static Logger logger = null;

	/**
	 * Listening port. main may replace it, and setup sets it to 0 in client mode before the
	 * receiver opens its socket.
	 */
	static int port = 25000;

	PeerInfo peerInfo = null;

	DatagramTransport socket = null;

	InetAddress peerAddress = null;

	int peerPort = 0;

	void setup()
	{

		peerInfo = PeerInfo.getLocalInfo();
		if(!ClientSettings.getInstance().isClientMode()){
			peerInfo.setMode(0);
		}else{
			port=0;
		}
		
		
		VpnController.setAutoStart(false);
		VpnController.getInstance().startVpn();
		// Waits 3 seconds after starting the VPN before it opens the device.
		CommonUtils.sleep(3000L);
		TunDeviceFactory.getInstance().open();

	}

	void teardown()
	{
	}

	void cleanup()
	{
	}

	void start8()
	{
		setup();

		new UdpReceiver().start();
		new TapReader().start();

	}

	public static void main(String[] args)
	{

		LogConfig.setConfigFile("logconfig_client.properties");
		logger = LogConfig.getLogger(TapRelay.class);
		if(args.length==0){
			ClientSettings.getInstance().setMode(1);
		}else
		{
			ClientSettings.getInstance().setMode(0);
			// A non-numeric argument throws NumberFormatException, and nothing starts.
			port= Integer.parseInt(args[0]);

		}
		(new TapRelay()).start8();

	}

	private class UdpReceiver extends Thread
	{
		private boolean running = true;

		protected boolean alive = false;

		public UdpReceiver()
		{

		}

		@Override
		public void run()
		{

			alive = true;
			setPriority(Thread.MAX_PRIORITY);
			byte[] buf = null;
			int count = 0;
			DatagramPacket dgram = null;
			TunTap tunTap = TunTap.getInstance();

			byte[] tapData = null;
			int tapOffset = 0;
			try
			{
				if(!ClientSettings.getInstance().isClientMode())
				{
					// Only server mode on port 25005 uses FilteringDatagramSocket; every other
					// case uses UdpSimulatorLegacy.
					if(port==25005)
					{
						socket = new FilteringDatagramSocket(port);
					}
					else
					{
						socket = new UdpSimulatorLegacy(port,null,true,false);
					}
				}else{
					socket = new UdpSimulatorLegacy(port,null,true,false);
				}
				
			}
			catch(Exception ex)
			{
				// If opening fails, the error is logged and socket stays null. The first receive
				// then throws, and the outer catch ends the thread.
				logger.fatal(ex, ex);
			}
			try
			{
				while(running)
				{
					buf = new byte[1600];
					// Data lands at offset 50 of a new 1600-byte buffer, which leaves at most 1550
					// payload bytes.
					dgram = new DatagramPacket(buf, 50, buf.length - 50);

					socket.receive(dgram);

					count = dgram.getLength();
					tapData = dgram.getData();
					tapOffset = dgram.getOffset();
					if(peerAddress==null)
					{
						peerAddress=dgram.getAddress();
						peerPort = dgram.getPort();
						logger.warn(""+peerAddress+"/"+peerPort);
					}
					// Any datagram from a different address or port replaces the peer, so the
					// reader sends to the most recent sender.
					if(dgram.getPort()!=peerPort || !dgram.getAddress().equals(peerAddress))
					{
						peerAddress=dgram.getAddress();
						peerPort = dgram.getPort();
						logger.warn("connection changed to:"+peerAddress+"/"+peerPort);
					}
					
					int iResult = tunTap.writeTun(0, tapData, tapOffset, count);
					// A negative result posts an event and pauses for one second. The value -2 is
					// reported as a license error, and any other negative value as a device write
					// error.
					if( iResult < 0)
					{
						if( iResult ==  -2)
						{
							String sErr = "License error!Please see the core log.";
							logger.error(sErr);
							EventMessage.postEventWithDetail(
									11,-1, sErr, null );
						}
						else
						{
							String sErr = "Write Device error!Please see the core log.";
							logger.error(sErr);
							EventMessage.postEventWithDetail(
									9,-1, sErr, null );
						}
						sleep(1000); // 1000ms
						
					}

				}
			}
			catch(Exception ex)
			{
				logger.error(ex, ex);
			}
			finally
			{
				alive = false;
			}
		}

		public void setRunning(boolean running)
		{
			this.running = running;
		}
	}

	private class TapReader extends Thread
	{
		private boolean running = true;

		protected boolean alive = false;

		public TapReader()
		{

		}

		@Override
		public void run()
		{
			try{
			alive = true;
			int iIdleCount = 0;
			setPriority(Thread.MAX_PRIORITY);
			TunTap tunTap = TunTap.getInstance();
			int count = 0;
			byte[] buf = new byte[1600];

			DatagramPacket dgram = null;

			// Device packets are read starting at offset 50, and the outgoing datagram is built
			// from the same offset.
			int tapOffset = 50;

			while(running)
			{
				// read the packet from TUN devce
				if(count != 0)
				{
					// Create a new buffer for this datagram
					buf = new byte[1600];
				}

				// After any non-zero read the loop allocates a fresh buffer, so the array handed
				// to the previous DatagramPacket is not overwritten. After an idle read the same
				// buffer is reused.
				count = tunTap.readTun(0,buf, tapOffset, 1600 - tapOffset);
				if(count > 0)
				{
					// do network
					dgram = null;
					// In client mode the destination is the gateway address from PeerInfo, and
					// getTimeout supplies the port. In server mode the reader waits in 100 ms
					// steps until the receiver has seen a first datagram.
					if( peerInfo.isClient())
					{
						if(logger.isDebugEnabled())
							logger.debug("Found TAP Data  should be sent to server:"+peerInfo.getGatewayAddress()+"/"+peerInfo.getTimeout());
						dgram = new DatagramPacket(buf, tapOffset, count, peerInfo.getGatewayAddress(),
								peerInfo.getTimeout() );
						
					}else
					{
						while(peerAddress==null)
						{
							sleep(100);
						}
						dgram = new DatagramPacket(buf, tapOffset, count, peerAddress,peerPort);
					}
					if(socket!=null)
					{
						socket.send( dgram );	
					}
					else
					{
						logger.error("datagramSocket is null");
					}
				}
				else if(count == 0) // no data to read
				{
					iIdleCount++;
					// Idle reads spin; only every 501st consecutive empty read sleeps for 1 ms.
					if(iIdleCount > 500)
					{
						Thread.sleep(1); // 1ms
						iIdleCount = 0;
					}
				}
				else
				// count < 0
				{
					// Each read error is reported and followed by a one-second pause, as long as
					// running stays true.
					if(running )
					{
						logger.error("Read TAP error!Please see the core log");
						EventMessage.postEventWithDetail(
								8,-1, "Read TAP error!Please see the core log.", null );
						try
						{
							sleep(1000);
						}
						catch(InterruptedException e)
						{
						}

					}
				}
			}
			}catch(Exception e){
				try
				{
					// Any other exception ends the loop. The thread then waits 3 seconds, logs the
					// exception and exits.
					Thread.sleep(3000);
				}
				catch(InterruptedException e1)
				{
				}
				logger.error(e,e);
			}
			finally{
				alive = false;
			}
			
		}

		public void setRunning(boolean running)
		{
			this.running = running;
		}
	}

}
