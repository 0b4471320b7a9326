/*
 * Runs a single-instance relay on UDP port 30158 of the loopback address that opens URLs on
 * request and counts the client instances using it. main starts listen on a new thread. When the
 * port is already bound, that process sends "start" to the running listener and stops. Clients
 * call start, sendOpenRequest and stop, each of which sends one datagram through a shared, lazily
 * created socket. The listener passes "type,url" commands to BrowserLauncher and exits the JVM
 * once "close" messages bring the count to zero.
 */
package com.elviro.common.ui.viewer;

import app.logging.LogConfig;

import com.elviro.common.CommonUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class OpenProxy {
	private static Logger logger = LogConfig.getLogger(OpenProxy.class);
	private DatagramSocket socket = null;
	private static DatagramSocket sendSocket = null;
	
	public final static int SAMBA_TYPE = 0;
	public final static int URL_TYPE = 1;
	public final static int AFP_TYPE = 2;
	
	private static int proxyPort = 30158;
	/**
	 * Starts at 1 for the instance running the listener. Each "start" adds one and each "close"
	 * removes one.
	 */
	private static int openCount = 1;
	private boolean bindSocket() {
        try {
            socket = new DatagramSocket(proxyPort, InetAddress.getByName("127.0.0.1"));
            return true;
        } catch (Exception e) {
        	logger.error(e , e);
            return false;
        } 
	}
	
	public static boolean isOpenProxyExist() {
		try {
			// Binding the port on any address fails while another socket holds it, which is taken
			// to mean a proxy is already running. A successful bind is closed at once.
			DatagramSocket soc = new DatagramSocket(proxyPort);
			soc.close();
		} catch (SocketException e) {
			return true;			
		}
		return false;
	}
	
	private static void sendCommand(String cmd, String tip) {
		synchronized (OpenProxy.class) {
			if (sendSocket == null) {
				try {
					sendSocket = new DatagramSocket();
				} catch (SocketException e) {
					logger.error(e , e);
				}
			}
		}

		if (sendSocket == null)
			return;

		// getBytes uses the platform default charset, as does the decoding in listen, so sender
		// and listener must share that charset.
		byte[] buf = cmd.getBytes();
		DatagramPacket sendPacket = new DatagramPacket(buf, buf.length);
		sendPacket.setPort(proxyPort);
		try {
			sendPacket.setAddress(InetAddress.getByName("127.0.0.1"));
			if (logger.isDebugEnabled())
				logger.debug(tip + ":" + cmd);
			
			sendSocket.send(sendPacket);
		} catch (IOException e) {
			logger.error(e , e);
		}
	}
	
	public static void start() {
		sendCommand("start", "send command to increate the vpn-x instance number");
	}
	
	public static void stop() {
		sendCommand("close", "send command to close proxy");
	}
	
	public static void sendOpenRequest(int type, String url) {
		String cmd = "";
		if (type == SAMBA_TYPE) {
			cmd = "samba,"+ url;
		} else if (type == AFP_TYPE) {
			cmd = "afp,"+ url;	
		}  else {
			cmd = "url," + url;	
		}
		
		sendCommand(cmd, "send command to open proxy");
	}
	
	private void listen() {
		while (true) {
			// another instance already owns the port: tell it to count this one and quit
			if (socket == null && !bindSocket()) {
				start();
				break;
			}		
			String cmd = "";
			DatagramPacket recvPacket = new DatagramPacket(new byte[2048],
					2048);

			try {
				socket.receive(recvPacket);

				cmd = new String(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getLength());
				if (!recvPacket.getAddress().getHostAddress().equals(
						"127.0.0.1")) {
					System.err.println("Other host("
							+ recvPacket.getAddress().getHostAddress()
							+ " want to open url(" + cmd + "). VPN-X refused it.");
					continue;
				}
				
				if (cmd.equalsIgnoreCase("close")) {
					decreaseCount();
				}
				
				if (cmd.equalsIgnoreCase("start")) {
					increaseCount();
				}
				
				// "start" and "close" also reach handleCommand, where they have no comma and are
				// ignored.
				handleCommand(cmd);
			} catch (IOException e) {
				// Dropping the socket makes the next loop iteration bind again after a
				// three-second pause.
				socket = null;
				CommonUtils.sleep(3000l);
			}
		}
	}

	
	private void increaseCount() {
		openCount++;
	}
	
	private void decreaseCount() {
		openCount--;
		// Example: after two "start" messages the count is 3, so the third "close" brings it to 0
		// and ends the process.
		if (openCount <= 0) {
			System.exit(0);
		}
	}
	private void handleCommand(String command) {
		if (command == null || command.trim().equals("")) {
			return;
		}
		// A split limit of 2 keeps commas inside the URL, so "url,a,b" gives the type "url" and
		// the URL "a,b".
		String[] commands = command.split(",", 2);
		if (commands.length < 2) {
			return;
		}
		String exec = commands[0];
		String url = commands[1];
		
		if (exec.equalsIgnoreCase("samba") || exec.equalsIgnoreCase("smb")) {
			BrowserLauncher.openWithScheme(url,"smb");
		} else if (exec.equalsIgnoreCase("afp")) {
			BrowserLauncher.openWithScheme(url,"afp");
		} else if (exec.equalsIgnoreCase("ftp")) {
			BrowserLauncher.openWithScheme(url,"ftp");				
		} else if (exec.equalsIgnoreCase("vnc")) {
			BrowserLauncher.openWithScheme(url,"vnc");
		} else {
			BrowserLauncher.openInBrowser(url);
		}
	}
	
	public static void main(String[] args) {
		new Thread() {
			@Override
			public void run() {
				new OpenProxy().listen();
			}
		}.start();
	}
}
