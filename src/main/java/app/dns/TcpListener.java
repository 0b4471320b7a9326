package app.dns;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import app.logging.LogConfig;
import dns.server.ZoneManager;

import org.apache.log4j.Logger;

/**
 * An instance of TcpListener is responsible for accepting TCP connections
 * from clients and handing them off to a TcpRequestHandler.
 * 
 */

public class TcpListener extends ListenerThread {
	private ServerSocket serverSocket;
	private static Logger log = LogConfig.getLogger(TcpListener.class);

	public TcpListener(ZoneManager config) {
		super(config);
		try {
			// Binds the configured port once, at construction. If binding fails, only a warning is
			// logged and serverSocket stays null.
			serverSocket = new ServerSocket(config.getPort());
		} catch (IOException e) {
			log.warn(e);
		}
	}

	/**
	 * Closes the socket too, so the blocked accept() returns and a later start can bind the port.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			log.warn(e);
		}
	}

	/**
	 * This method will accept exactly one connection from a client...
	 */
	@Override
	public void receiveOnce() {
		if (serverSocket == null) {
			log.warn("TCP server socket is not bound, stopping listener");
			shutdown();
			return;
		}
		Socket socket = null;
		try {
			socket = serverSocket.accept();
		} catch (IOException e) {
			log.warn(e);
			return;
		}
		if (log.isDebugEnabled())
			log.debug("Received TCP packet");
		// Each connection gets its own thread rather than the shared pool, so accepting resumes at
		// once.
		new TcpRequestHandler(socket, config).start();
		
	}
}
