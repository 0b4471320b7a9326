/*
 * Listens for DNS requests over UDP. Each receiveOnce() binds the socket to the configured port if
 * it is missing or closed, retrying with growing pauses. It then blocks for one datagram of up to
 * 512 bytes and queues a UdpPacketHandler on the shared pool to answer it. A subclass that sets
 * its own socket beforehand skips binding.
 */
package app.dns;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.logging.LogConfig;
import com.elviro.common.CommonUtils;
import dns.server.DnsUtil;
import dns.server.NetUtil;
import dns.server.ZoneManager;

import org.apache.log4j.Logger;

public class UdpListener extends ListenerThread {
	private static Logger log = LogConfig.getLogger(UdpListener.class);
	protected DatagramSocket socket;
	/**
	 * Counts bind failures across calls. The pause after the nth failure is 3000*n ms, for example
	 * 9 s after the third, and the twentieth failure stops the listener.
	 */
	private int retryCount = 0;

	public UdpListener(ZoneManager config) {
		super(config);
		if (this instanceof MulticastListener)
			return;
		
	}

	private void bind() {
		InetAddress addr = NetUtil.getBindAddress();
		if (retryCount > 20) {
			try {
				sleep(100000);
			} catch (InterruptedException e) {
			}
			return;
		}
		while (retryCount < 20) {
			try {
				if (addr == null) {
					socket = new DatagramSocket(config.getPort());
				} else {
					socket = new DatagramSocket(config.getPort(), addr);
				}
				break;
			} catch (Throwable e) {
				if (retryCount > 1 && retryCount <= 18) {
					log.warn("Create VDNS listener failed.Ready to listen at "
							+ (addr == null ? "All local interfaces" : addr.getHostAddress()));
					log.warn("System will retry automatically.", e);
				}
				if (retryCount > 18) {
					log.warn("Create VDNS listener failed.Ready to listen at "
							+ (addr == null ? "All local interfaces" : addr.getHostAddress()));
					log.warn("System will not retry to start VDNS.", e);
					running = false;
					break;
				}
				retryCount++;
				CommonUtils.sleep(3000 * retryCount);
				continue;
			}
		}
	}
	
	@Override
	public void shutdown() {
		super.shutdown();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * This method will receive exactly one packet from a client...
	 */
	@Override
	public void receiveOnce() {
		byte[] reqBuf = new byte[512];
		DatagramPacket request = new DatagramPacket(reqBuf, reqBuf.length);
		try {
			if (socket == null || socket.isClosed()) {
				bind();
			}
			// If bind() still left no socket, return so run() re-checks running, which bind()
			// clears after too many failures.
			if (socket == null || socket.isClosed()) {
				return;
			}
			socket.receive(request);
		} catch (Throwable e) {
			log.warn("VDNS is closed.");
			CommonUtils.sleep(3000L);
			return;
		}

		if (log.isDebugEnabled())
			log.debug("Received UDP/MC packet");
		if (this instanceof MulticastListener)
			log.error("MC packet: " + DnsUtil.describePacket(request));
		UdpPacketHandler w = new UdpPacketHandler(socket, request, config);
		threadPool.execute(w);

	}
}
