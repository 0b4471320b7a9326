/*
 * Carries datagrams as length-prefixed frames over TCP, with one connection per peer address and
 * port. An acceptor thread takes incoming connections, and send opens outgoing ones on demand.
 * Both kinds pass through open, which files the connection in the shared map and starts a reader
 * thread. That thread turns frames into packets on one bounded queue, which receive drains. close
 * clears running first, so the loops stop and dropped links go unreported, then closes the server
 * socket and every connection.
 */
package app.net3;

import app.logging.LogConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Datagrams over TCP, framed as in UdpSimulatorNio: a 4-byte big-endian length, then the
 * payload. Like UdpSimulatorNio it listens on its port; it also connects out, since a datagram
 * for an address it has no connection to opens one, through the proxy of the proxy settings if
 * one is set. Each connection has its own reader thread.
 * With secure set the connections use SSL/TLS (the javax.net.ssl settings of SslSetup).
 */
public class UdpSimulatorLegacy implements SessionTransport {

	private static Logger logger = LogConfig.getLogger(UdpSimulatorLegacy.class);

	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Static, so one listener serves every instance of this class.
	 */
	private static LinkErrorListener linkErrorListener = null;

	private ServerSocket serverSocket;

	private boolean secure;

	/**
	 * Read by the acceptor, the reader threads and receive, so it is volatile.
	 */
	private volatile boolean running = true;

	private Map<String, ClientConnection> connections = new ConcurrentHashMap<String, ClientConnection>();

	/**
	 * Bounded at 10000 packets; when it is full, a reader drops the frame and logs an error rather
	 * than blocking.
	 */
	private LinkedBlockingQueue<DatagramPacket> received = new LinkedBlockingQueue<DatagramPacket>(10000);

	public UdpSimulatorLegacy() throws SocketException, Exception {
		this(0);
	}

	public UdpSimulatorLegacy(int localPort) throws SocketException, Exception {
		this(localPort, null, false, false);
	}

	public UdpSimulatorLegacy(int localPort, InetAddress localAddr, boolean secure, boolean needClientAuth)
			throws SocketException, Exception {
		this.secure = secure;
		if (secure) {
			SSLServerSocket sslSocket = (SSLServerSocket) SSLServerSocketFactory.getDefault()
					.createServerSocket(localPort, 50, localAddr);
			sslSocket.setNeedClientAuth(needClientAuth);
			serverSocket = sslSocket;
		} else {
			serverSocket = new ServerSocket(localPort, 50, localAddr);
		}
		// getLocalPort is already valid here because the server socket is bound above; daemon, so
		// it never keeps the JVM alive.
		Thread acceptor = new Thread("TCP tunnel listener:" + getLocalPort()) {
			@Override
			public void run() {
				acceptConnections();
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * The listener is told of every connection that breaks while the transport is open.
	 */
	public static void setLinkErrorListener(LinkErrorListener listener) {
		linkErrorListener = listener;
	}

	private void acceptConnections() {
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				socket.setTcpNoDelay(true);
				open(socket, socket.getInetAddress(), socket.getPort());
			} catch (IOException e) {
				if (running) {
					logger.warn(e, e);
				}
			}
		}
	}

	private static String key(InetAddress address, int port) {
		return address.getHostAddress() + "/" + port;
	}

	/**
	 * address and port name the peer, which is not the socket's remote end when a proxy carries
	 * the connection.
	 */
	private ClientConnection open(Socket socket, InetAddress address, int port) throws IOException {
		final ClientConnection conn = new ClientConnection(socket);
		conn.setAddress(address);
		conn.setPort(port);
		// A later connection for the same key replaces this one in the map; the replaced one keeps
		// its reader until it fails, and drop's two-argument remove then leaves the newer entry
		// alone.
		connections.put(key(conn.getAddress(), conn.getPort()), conn);
		Thread reader = new Thread("TCP tunnel reader:" + conn) {
			@Override
			public void run() {
				readFrames(conn);
			}
		};
		reader.setDaemon(true);
		reader.start();
		return conn;
	}

	private void readFrames(ClientConnection conn) {
		DataInputStream input = conn.getInput();
		try {
			while (running) {
				int length = input.readInt();
				// A length outside 1 to 1550 is treated as a broken stream and ends the connection
				// through drop.
				if (length <= 0 || length > 1550) {
					throw new IOException("Received unknown socket connection data:" + length);
				}
				// the payload lands at offset 50 of a 1600-byte array, as with UDP
				byte[] buffer = new byte[1600];
				input.readFully(buffer, 50, length);
				if (!received.offer(new DatagramPacket(buffer, 50, length, conn.getAddress(), conn.getPort()))) {
					logger.error("System busy caused by UDP simulator!");
				}
			}
		} catch (IOException e) {
			conn.setError(e);
		}
		// Reached both on a read error and when running turns false, so every reader cleans up its
		// own connection.
		drop(conn);
	}

	private void drop(ClientConnection conn) {
		connections.remove(key(conn.getAddress(), conn.getPort()), conn);
		try {
			conn.getSocket().close();
		} catch (IOException e) {
		}
		// Only while running, so connections closed by close() are not reported as link errors.
		if (running && linkErrorListener != null) {
			linkErrorListener.handleLinkError(conn);
		}
	}

	/**
	 * Synchronized and re-checking the map, so two threads sending to the same new peer open only
	 * one connection.
	 */
	private synchronized ClientConnection connectTo(InetAddress address, int port) throws IOException {
		ClientConnection conn = connections.get(key(address, port));
		if (conn != null) {
			return conn;
		}
		Socket socket = null;
		// Direct connection with a 10-second timeout when the birdProxyType property maps to
		// PROTO_DIRECT; any other value goes through the proxy, and a proxy failure is logged and
		// ends as ConnectException below.
		if (ProxyTypes.proxyTypeCode(System.getProperty("birdProxyType")) == ProxyTypes.PROTO_DIRECT) {
			socket = ConnectTask.connectWithTimeout(address.getHostAddress(), port, CONNECT_TIMEOUT);
		} else {
			// through the HTTP or SOCKS proxy of the proxy settings (ProxySettingsPanel)
			try {
				socket = ProxySocketFactory.getInstance().createPlainSocket(address.getHostAddress(), port);
			} catch (Exception e) {
				logger.warn(e, e);
			}
		}
		if (socket == null) {
			throw new ConnectException("Can't connect to " + address.getHostAddress() + ":" + port);
		}
		socket.setTcpNoDelay(true);
		// TLS is layered over the already connected plain socket, so it also works through a proxy
		// tunnel; autoClose true means closing the SSL socket closes the plain one.
		if (secure) {
			socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
					address.getHostAddress(), port, true);
		}
		return open(socket, address, port);
	}

	public void connect(InetAddress address, int port) throws IOException {
		connectTo(address, port);
	}

	public void send(DatagramPacket p) throws IOException {
		// Unlocked lookup for the common case; connectTo repeats it under the lock.
		ClientConnection conn = connections.get(key(p.getAddress(), p.getPort()));
		if (conn == null) {
			conn = connectTo(p.getAddress(), p.getPort());
		}
		DataOutputStream output = conn.getOutput();
		try {
			// Locking the stream keeps each length prefix and its payload together when several
			// threads send to the same peer.
			synchronized (output) {
				output.writeInt(p.getLength());
				output.write(p.getData(), p.getOffset(), p.getLength());
				output.flush();
			}
		} catch (IOException e) {
			// The failed connection is dropped so the next send to this peer opens a fresh one,
			// and the error still reaches the caller.
			conn.setError(e);
			drop(conn);
			throw e;
		}
	}

	/**
	 * Waits for the next datagram of any connection; p then shares that datagram's buffer.
	 */
	public void receive(DatagramPacket p) throws IOException {
		DatagramPacket packet = null;
		try {
			while (packet == null) {
				if (!running) {
					throw new SocketException("Socket is closed");
				}
				// A one-second poll lets a blocked receive notice close within about a second and
				// throw SocketException.
				packet = received.poll(1, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		p.setAddress(packet.getAddress());
		p.setPort(packet.getPort());
		// The payload sits at offset 50 of a 1600-byte array, as readFrames placed it.
		p.setData(packet.getData(), packet.getOffset(), packet.getLength());
	}

	public void close() {
		// Cleared before closing the socket, so the acceptor treats the resulting accept exception
		// as shutdown and does not log it.
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (ClientConnection conn : connections.values()) {
			drop(conn);
		}
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public String toString() {
		return (secure ? "tcp(ssl/tls):" : "tcp:") + getLocalPort();
	}
}
