/*
 * Static helper that wraps a byte range in a datagram and sends it through a DatagramTransport,
 * reporting success as a boolean instead of throwing. It checks the target first, and in client
 * mode it can fall back to the local peer's connection. Each successful send's length is added to
 * an optional shared traffic counter.
 */
package app.net3;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class UdpSender {

	private static Logger logger = LogConfig.getLogger(UdpSender.class);

	private static RateSettings trafficCounter = null;
	private static boolean suppressNoRouteWarning = false;

	/** send the UDP package.
	 * @param buffer byte[] package to send
	 * @param dstAddress InetAddress target address
	 * @param dstPort int target port
	 * @param socket DatagramTransport sending socket
	 */
	public static boolean send(byte[] buffer, int offset, int length, InetAddress dstAddress, int dstPort, DatagramTransport socket) {
		return sendPacket(buffer, offset, length, dstAddress, dstPort, socket, true);
	}

	public static boolean sendPacket(byte[] buffer, int offset, int length, InetAddress dstAddress, int dstPort, DatagramTransport socket, boolean verbose) {
		if (socket == null) {
			// Without a socket only client mode continues, using the local peer's connection.
			// Otherwise the call fails, and these warnings appear only when debug logging is on.
			if(!ClientSettings.getInstance().isClientMode()){
				if(logger.isDebugEnabled()){
					logger.warn("The VPN Server don't know Which datagram socket should be used to send the package.");
					logger.warn("address="+dstAddress+",port="+dstPort+",socket="+socket);
				}
				return false;
			}
			socket = PeerInfo.getLocalInfo().getConnection();
		}
		if(dstAddress == null || dstPort <= 0 || socket == null){
			// verbose silences only these parameter warnings; a null buffer is always logged.
			if(verbose){
				logger.warn("The udp parameter is error.");
				logger.warn("address="+dstAddress+",port="+dstPort+",socket="+socket);
			}
			return false;
		} // end of if ()
		if(buffer == null){
			logger.error("The udp message is null.");
			return false;
		} // end of if ()
		DatagramPacket packet = new DatagramPacket(buffer, offset, length,
				dstAddress, dstPort);

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("UDPTool Send to :"
						+ dstAddress + "/" + dstPort);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("UDPTool from socket :"
						+ socket + "/" + socket.getLocalPort());
			}

			// Lengths of 1546 or more draw a warning but are still sent.
			if(length >= (1500+46)){
				logger.warn("The data is too large");
			}
			socket.send(packet);
			if (trafficCounter != null){
				trafficCounter.addBytes(length);
			}
		} catch (Exception e) {
			// While the suppression flag is set, one failure goes unlogged and the flag is
			// cleared, so only that one failure is silenced.
			if (!suppressNoRouteWarning) {
				if (e instanceof NoRouteToHostException) {
					logger.warn("No route to host: " + dstAddress);
					logger.warn(
						"Please check your gateway or network.");
				} else {
					logger.warn(e, e);
				}

			} else {
				suppressNoRouteWarning = false;
			} // end of if

			return false;
		}

		return true;
	}

	public static void setVerbose(boolean status) {
	}

	/**
	 * The counter is static and shared by every caller; null stops the counting.
	 */
	public static void setTrafficCounter(RateSettings rateSettings){
		trafficCounter = rateSettings;
	}
}
