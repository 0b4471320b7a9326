/*
 * Turns a listener list into started UdpListenerThreads that share one packet queue, and stops
 * them all in stop. createListener parses the endpoints and, on a server, skips those not in
 * ClientSettings' listener list. It then derives TCP and TLS flags from the protocol text, opens a
 * socket through TunnelSocketFactory and starts a listener on it. The list of started listeners is
 * shared by both methods, which lock on the singleton.
 */
package transport;

import app.logging.LogConfig;
import app.net3.DatagramTransport;
import app.net3.Endpoint;
import app.net3.PacketQueue;
import app.net3.TunnelSocketFactory;
import app.net3.UdpListenerThread;
import app.net3.UdpSimulatorLegacy;
import app.peer.BrokenLinkHandler;

import com.elviro.vpn.common.ClientSettings;

import compress.CleverCompress;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Opens the tunnel listeners of a "multiListener" value ("protocol=udp|tcp|tcp(ssl/tls),port=N;...")
 * through TunnelSocketFactory and starts a UdpListenerThread on each, feeding one packet queue.
 * udp is datagrams with the XOR cipher, tcp datagrams over TCP with the same cipher, and
 * tcp(ssl/tls) datagrams over TLS. Every transport carries the compression marker, so that both
 * ends read each other whatever each compresses.
 */
public class UdpListenerFactory {
	private static Logger logger = LogConfig.getLogger(UdpListenerFactory.class);

	private static UdpListenerFactory instance = new UdpListenerFactory();

	/**
	 * Every listener started since the last stop, so that stop can shut them down.
	 */
	private List<UdpListenerThread> listeners = new ArrayList<UdpListenerThread>();

	public static UdpListenerFactory getInstance() {
		return instance;
	}

	/**
	 * @param cluster  true for clients and for servers with the cluster feature; the transports built
	 *                 here are the same either way
	 * @param compress whether this side may compress (a server's compression feature); when false,
	 *                 packets are sent uncompressed
	 * @return the listener of the first endpoint
	 */
	public synchronized UdpListenerThread createListener(PacketQueue queue, String vpnAddress, boolean cluster,
			boolean compress) throws Exception {
		// The compression switch is global: false turns compression off for the whole program, and
		// nothing here turns it back on.
		if (!compress) {
			CleverCompress.setCompressionEnabled(false);
		}
		UdpListenerThread first = null;
		List<Endpoint> endpoints = Endpoint.parseEndpoints(vpnAddress);
		for (Endpoint endpoint : endpoints) {
			// a server opens only the listeners that its licence allows (ClientSettings.loadListeners)
			if (!ClientSettings.getInstance().isClientMode()
					&& !ClientSettings.getInstance().getListeners().contains(endpoint)) {
				logger.warn("Listener " + endpoint.getProtocol() + " port " + endpoint.getPort() + " is not licensed.");
				continue;
			}
			String protocol = endpoint.getProtocol().toLowerCase();
			// "udp" gives tcp false and tls false; "tcp" gives true and false; "tcp(ssl/tls)"
			// gives true and true.
			boolean tcp = protocol.startsWith("tcp");
			boolean tls = protocol.indexOf("ssl") >= 0 || protocol.indexOf("tls") >= 0;
			// A server with a TCP listener installs a BrokenLinkHandler as the link-error
			// listener.
			if (tcp && !ClientSettings.getInstance().isClientMode()) {
				UdpSimulatorLegacy.setLinkErrorListener(new BrokenLinkHandler());
			}
			// The transport type goes in as 1 for TCP or 0 for UDP, and the second value as 100
			// for TLS or 1 otherwise.
			DatagramTransport socket = TunnelSocketFactory.createSocket(endpoint.getPort(), tcp ? 1 : 0, tls ? 100 : 1,
					true);
			UdpListenerThread listener = new UdpListenerThread(queue, socket);
			listener.start();
			listeners.add(listener);
			logger.info("Listening on " + protocol + " port " + socket.getLocalPort());
			// The first endpoint actually opened is returned. Skipped endpoints don't count, and
			// when none opens the result is null.
			if (first == null) {
				first = listener;
			}
		}
		return first;
	}

	/**
	 * Closes every listener opened since the last stop.
	 */
	public synchronized void stop() {
		// Each listener is shut down, and the list is cleared so a later stop doesn't shut them
		// down again.
		for (UdpListenerThread listener : listeners) {
			listener.shutdown();
		}
		listeners.clear();
	}
}
