/*
 * Builds TLS client and server sockets from a key store and a trust store named by JVM system
 * properties, or plain sockets when secure is false. init loads the configuration once and sets
 * initialized. The secure create methods call init themselves, so callers need not order their
 * calls, and reset clears the flag to force a reload. The SSL context wraps the default trust
 * manager in a ReloadingTrustManager, so later edits to the trust-store file can affect client
 * checks. Plain connections come from createPlainSocket, which a subclass must supply.
 */
package app.filter;

import app.logging.LogConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class ConfigurableSocketDirector {
	/**
	 * Guards init against repeat loads; both init and loadConfiguration set it, and only reset
	 * clears it.
	 */
	protected boolean initialized = false;
	protected String keyStorePath = "serverkeystore";
	protected String trustStorePath = "clienttruststore";
	protected String protocol = "TLS";
	protected char[] keyStorePassword = null;
	protected char[] trustStorePassword = null;
	protected SSLServerSocketFactory serverSocketFactory = null;
	protected SSLSocketFactory socketFactory = null;
	protected static Logger logger = LogConfig
			.getLogger(ConfigurableSocketDirector.class);
	/**
	 * Applied to every secure server socket; true makes the handshake demand a client certificate.
	 */
	protected boolean needClientAuth = true;
	protected String sslProviderName = null;
	protected boolean useNativeSsl = false;
	protected String nativeProviderName = "";

	/**
	 * If loading fails, the error is logged, not thrown, and the factories built earlier stay in
	 * place; initialized stays false, so the next secure create call tries init again.
	 */
	public void reset() {
		initialized = false;
		try {
			init();
		} catch (Exception e) {
			logger.error(e, e);
		}
	};

	public void init() throws Exception {
		if (initialized) {
			return;
		}
		try {
			// loadConfiguration ignores its argument and reads only system properties, so null is
			// enough here.
			loadConfiguration((Properties) null);
		} catch (Exception e) {
			logger.fatal("Init socket director failed!", e);
			throw e;
		}

		if (useNativeSsl) {
			if (logger.isDebugEnabled())
				logger.debug("read to load native lib :birdssoftsslsocket");
			System.loadLibrary("birdssoftsslsocket");
		}
		initialized = true;
	}

	/**
	 * The properties javax.net.ssl.keyStorePassword, javax.net.ssl.trustStorePassword and
	 * javassl.needClientAuth must all be set, because their values are dereferenced at once; a
	 * missing one makes this call throw before any file is checked.
	 */
	public void loadConfiguration(Properties prop) throws Exception {
		trustStorePath = System.getProperty("javax.net.ssl.trustStore");
		keyStorePath = System.getProperty("javax.net.ssl.keyStore");
		needClientAuth = System.getProperty("javassl.needClientAuth").equals(
				"true");
		useNativeSsl = false;
		keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword")
				.toCharArray();
		trustStorePassword = System.getProperty(
				"javax.net.ssl.trustStorePassword").toCharArray();
		protocol = System.getProperty("javassl.sslName");
		if (!useNativeSsl) {

			// Both files are checked before loading, so a missing one is logged with its absolute
			// path instead of surfacing later as a bare FileNotFoundException.
			File trustStore = new File(trustStorePath);
			if (!trustStore.exists()) {
				String desc = "Cann't load trust store file \""
						+ trustStore.getAbsolutePath()
						+ "\".Please make sure the file is in the directory!";
				logger.error(desc);
				throw new Exception(desc);
			}

			File keyStore = new File(keyStorePath);
			if (!keyStore.exists()) {
				String desc = "Cann't load key store file \""
						+ keyStore.getAbsolutePath()
						+ "\".Please make sure the file is in the directory!";
				logger.error(desc);
				throw new Exception(desc);
			}

			KeyStore serverKeyStore = KeyStore.getInstance("JKS");
			serverKeyStore.load(new FileInputStream(keyStorePath),
					keyStorePassword);

			KeyStore clientTrustStore = KeyStore.getInstance("JKS");
			clientTrustStore.load(new FileInputStream(trustStorePath),
					trustStorePassword);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance("SunX509");

			// The key store password also unlocks the private keys, so every key entry must share
			// it.
			kmf.init(serverKeyStore, keyStorePassword);
			tmf.init(clientTrustStore);

			SSLContext sslContext = SSLContext.getInstance("TLS");

			// The first trust manager from the factory becomes the delegate. ReloadingTrustManager
			// also gets the same path and password, so it can rebuild the delegate from the file.
			X509TrustManager defaultX509TrustManager = (X509TrustManager) tmf
					.getTrustManagers()[0];
			ReloadingTrustManager reloadingTrustManager = new ReloadingTrustManager(
					defaultX509TrustManager, trustStorePath, trustStorePassword);
			TrustManager tm[] = { reloadingTrustManager };
			// A null random source lets SSLContext use its default SecureRandom.
			sslContext.init(kmf.getKeyManagers(), tm, null);
			socketFactory = sslContext.getSocketFactory();

			serverSocketFactory = sslContext.getServerSocketFactory();
		}
		initialized = true;
	}

	public SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}

	public ServerSocket createServerSocket(int port, boolean secure)
			throws Exception {
		return createServerSocket(port, 0, secure);
	};

	public ServerSocket createServerSocket(int port, int backlog, boolean secure)
			throws Exception {
		InetAddress addr = null;
		return createServerSocket(port, backlog, addr, secure);

	};

	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress ip, boolean secure) throws Exception {
		ServerSocket sock = null;
		// A backlog of 0 or less becomes 50. The two shorter overloads pass 0, so they always get
		// 50.
		if (backlog < 1) {
			backlog = 50;
		}

		if (secure) {
			init();
			// Each secure server socket enables exactly the factory's default cipher suites and
			// demands client certificates when needClientAuth is true.
			if (!useNativeSsl) {
				if (ip == null) {
					sock = serverSocketFactory
							.createServerSocket(port, backlog);
				} else {
					sock = serverSocketFactory.createServerSocket(port,
							backlog, ip);
				}
				((SSLServerSocket) sock).setEnabledCipherSuites(serverSocketFactory
						.getDefaultCipherSuites());
				((SSLServerSocket) sock).setNeedClientAuth(needClientAuth);
			} else {
				// For the openssl provider name no socket is built and null is returned; any other
				// name throws.
				if (nativeProviderName.equalsIgnoreCase("openssl")) {
					// the native openssl provider creates no socket here

				} else {
					throw new Exception("Cann't support the ssl native provider:" + nativeProviderName);
				}
			}

		} else {
			if (ip == null) {
				sock = new ServerSocket(port, backlog);
			} else {
				sock = new ServerSocket(port, backlog, ip);
			}
		}
		return sock;
	}

	;

	public Socket createSocket(InetAddress addr, int port, boolean secure)
			throws UnknownHostException, Exception {

		// Passes the address's literal IP text on, so the TLS layer sees the address rather than a
		// DNS name.
		return createSocket(addr.getHostAddress(), port, secure);
	};

	public Socket createSocket(String host, int port, boolean secure)
			throws UnknownHostException, Exception {
		Socket sock = null;

		if (secure) {
			init();
			if (!useNativeSsl) {
				// The TLS socket is layered over an already connected plain socket. The true flag
				// makes closing the TLS socket also close the plain one.
				Socket underLyingSocket = createPlainSocket(host, port);
				sock = socketFactory.createSocket(underLyingSocket, host, port,
						true);
				((SSLSocket) sock).setEnabledCipherSuites(socketFactory
						.getDefaultCipherSuites());
			} else {
				if (nativeProviderName.equalsIgnoreCase("openssl")) {
					// the native openssl provider creates no socket here

				} else {
					throw new Exception("Cann't support the ssl native provider:" + nativeProviderName);
				}
			}

		} else {
			sock = createPlainSocket(host, port);
		}
		// TCP_NODELAY is set on every returned socket, which turns off Nagle batching of small
		// writes.
		sock.setTcpNoDelay(true);
		return sock;
	};

	public void setSocketFactory(SSLSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Always throws. Both the secure and the plain paths of createSocket call it, so a subclass
	 * must override it before any client socket can be made.
	 */
	public Socket createPlainSocket(String host, int port) throws Exception {
		throw new Exception("You should not use this method.");
	}
}
