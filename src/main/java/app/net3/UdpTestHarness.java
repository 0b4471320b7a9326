/*
 * Manual check of a UdpSimulatorLegacy transport. runTest builds one and submits a sender task and
 * a receiver task that share it to the UDPSend pool. The sender sends a numbered text datagram to
 * serverHost:serverPort about once a second. The receiver prints every datagram it gets, together
 * with its source address and port.
 */
package app.net3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import threads.ThreadPool;
import threads.ThreadPoolFactory;

/**
 * A test code to connect to server.
 */
public class UdpTestHarness 
{
	static String serverHost = "127.0.0.1";
	static int serverPort = 26000;
	static ThreadPool sender = null;
	/**
	 * The pool is created when the class loads, so it exists before main or runTest runs.
	 */
	static
	{
		//Thread pool for sending messages.
		sender = ThreadPoolFactory.createPool("UDPSend");
	}
	public static void main(String[] args) 
	{
		try
		{
			UdpTestHarness ath = new UdpTestHarness();
			ath.runTest();
		}
		catch (Exception ex)
		{
			System.err.println(ex);
			// A failure in setup is printed and the process exits with status 0.
			System.exit(0);
		}
	}

	public void runTest()
	{
		try
		{
			UdpSimulatorLegacy socket = new UdpSimulatorLegacy();			
			// Both tasks loop forever. If the pool ran tasks one at a time, the receiver would
			// never start because the sender never returns.
			sender.execute(new SenderTask(socket));
			sender.execute(new ReceiverTask(socket));
		}
		catch (SocketException ex1)
		{
			ex1.printStackTrace();
		}
		catch (Exception et)
		{
			et.printStackTrace();
		}
	}

	protected class SenderTask implements Runnable 
	{
		DatagramTransport socket = null; 
		InetAddress address = null;
		public SenderTask(DatagramTransport socket)
		{
			this.socket = socket;
			try {
				// An unknown host is printed and leaves address null.
				this.address = InetAddress.getByName(serverHost);

			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		public void run()
		{
			int i = 0;
			byte b[] = new byte[15000];
			while (true) {
				try {
					// For example, i = 0 gives "Java Source and Support:0:", so 26 is printed as
					// the byte length.
					String s = "Java Source and Support:" + (i++)  + ":";
					byte bytes[] = s.getBytes();
					DatagramPacket p = new DatagramPacket(bytes, bytes.length, this.address, serverPort);
					System.out.println("" + bytes.length);
					socket.send(p);
					try {
						byte[] buffer = new byte[2048];
						DatagramPacket packet = new DatagramPacket(buffer, 2048);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					try {
						// The sleep paces sends to about one per second. When send throws, this
						// sleep is skipped and the next send follows at once.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	protected class ReceiverTask implements Runnable 
	{
		DatagramTransport socket = null; 
		InetAddress address = null;
		public ReceiverTask(DatagramTransport socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			while (true) {
				try {
					byte[] buffer = new byte[2048];
					// A fresh 2048-byte buffer is used for each receive, so the printed text never
					// mixes data from earlier datagrams.
					DatagramPacket packet = new DatagramPacket(buffer, 2048);
					socket.receive(packet);
					// The text is decoded from the packet's offset and length, so only the
					// received bytes are printed, in the platform default charset.
					String s1 = new String(packet.getData(), packet.getOffset(), packet.getLength());
					System.out.println("Get from Server:" + packet.getAddress() + "/" + packet.getPort() + ": " + s1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
