package app.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import app.logging.LogConfig;
import dns.server.ZoneManager;

import org.apache.log4j.Logger;

/**
 * An instance of MulticastListener listens for multicast DNS packets
 * on the mDNS group and hands them off to an UdpPacketHandler.
 * 
 */

public class MulticastListener extends UdpListener {
	private static Logger log2 = LogConfig.getLogger(MulticastListener.class);

	public MulticastListener(ZoneManager config) {
		super(config);
	
		MulticastSocket mcs = null;
		try {
			mcs = new MulticastSocket(5353);
		} catch (IOException e) {
			log2.error(e);
		}
		if (mcs != null) {
			try {
				mcs.joinGroup(InetAddress.getByName("224.0.0.251"));
			} catch (UnknownHostException e) {
				log2.error(e);
			} catch (IOException e) {
				log2.error(e);
			}
		}

		// Assigning the socket directly makes receiveOnce() skip bind().
		this.socket = mcs;
	}

	
}
