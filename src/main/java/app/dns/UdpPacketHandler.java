/*
 * Answers one UDP DNS datagram on a pool thread. It copies the received bytes, parses them into a
 * DnsMessage, and asks DnsResponder for a reply. The reply goes back on the same socket to the
 * packet's source address and port. Datagrams that arrived on a multicast socket are parsed and
 * logged but never answered.
 */
package app.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

import app.logging.LogConfig;
import dns.server.DnsMessage;
import dns.server.DnsResponder;
import dns.server.DnsUtil;
import dns.server.ZoneManager;

import org.apache.log4j.Logger;

public class UdpPacketHandler implements Runnable {
	private static Logger log = LogConfig.getLogger(UdpPacketHandler.class);
	private DatagramSocket socket;
	private DatagramPacket packet;
	private final ZoneManager config;

	public UdpPacketHandler(DatagramSocket sock, DatagramPacket pack, ZoneManager config) {
		if (log.isDebugEnabled())
			log.debug(new Object[] { sock, pack });
		this.socket = sock;
		this.packet = pack;
		this.config = config;
	}

	/**
	 * Parses the received packet and sends the response back to the sender.
	 */
	public void run() {
		if (log.isDebugEnabled()) {
			log.debug("packet = " + packet);
			log.debug("length = " + packet.getLength());
		}
		byte[] requestData; // bytes to hold incoming packet
		// Copy only getLength() bytes, since the receive buffer may hold fewer valid bytes than
		// its size.
		requestData = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), 0, requestData, 0, requestData.length);
		if (log.isDebugEnabled())
			log.debug(DnsUtil.toHexDump(requestData));

		// parse the incoming message
		DnsMessage request = null; // message received from client
		request = new DnsMessage(requestData);
		if (log.isDebugEnabled())
			log.debug(request.toString());
		
		// multicast packets are not answered
		if (socket instanceof MulticastSocket) {
			return;
		}
		DnsResponder responder = new DnsResponder(request);
		StringBuffer errorString = new StringBuffer();
		byte[] responseData = responder.lookup(request, config, errorString);
		// The responder reports through errorString; the exact text "false" means no reply is sent
		// at all.
		if (errorString.toString().equals("false")) {
			return;
		}
		
		// A null response also sends nothing, and send failures are only logged.
		if (responseData != null) {
			
			// send the response to the client
			DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length, packet.getAddress(),
					packet.getPort());
			try {
				socket.send(responsePacket);
			} catch (IOException e) {
				log.warn(e, e);
			}
		}
	}
}
