/*
 * Sets the JVM-wide javax.net.ssl and javassl system properties once per process, using a
 * synchronized flag so that repeated calls return at once. resetSsl clears every one of those
 * properties and the flag, so a later init looks for the store files and reads the password again.
 */
package com.elviro.vpn.common;

import java.io.File;

/**
 * Points Java's SSL/TLS sockets (the tcp(ssl/tls) listeners and the proxy connections) at the key
 * store "serverkeystore" and the trust store "clienttruststore" of the working directory, or at
 * the copies under "default/" when those are missing. The store password is the "keystorePass"
 * setting. The socket director also reads the protocol, TLS, and whether a server asks for a client
 * certificate, which it does not: a client holds only the trust store.
 */
public class SslSetup {
	private static boolean initialized = false;

	/**
	 * The order of these entries matters: each store path property is followed by its password
	 * property, and setStore relies on this by using index + 1.
	 */
	private static final String[] PROPERTIES = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
			"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javassl.sslName",
			"javassl.needClientAuth" };

	public static synchronized void initSslJavaProperties() {
		if (initialized) {
			return;
		}
		// A null password leaves both password properties unset, while the store paths are still
		// set when the files exist.
		String password = ConfigManager.getEncryptedValue("keystorePass", null);
		// Indexes 0 and 2 choose the key store pair and the trust store pair in PROPERTIES.
		setStore(0, "serverkeystore", password);
		setStore(2, "clienttruststore", password);
		System.setProperty(PROPERTIES[4], "TLS");
		System.setProperty(PROPERTIES[5], "false");
		initialized = true;
	}

	private static void setStore(int index, String name, String password) {
		File store = new File(name);
		if (!store.exists()) {
			store = new File("default", name);
		}
		// If neither the working-directory file nor the default copy exists, nothing is set for
		// this store, not even its password.
		if (store.exists()) {
			System.setProperty(PROPERTIES[index], store.getAbsolutePath());
			if (password != null) {
				System.setProperty(PROPERTIES[index + 1], password);
			}
		}
	}

	/**
	 * Forgets the stores, for instance after imported settings replaced them; the next
	 * initSslJavaProperties reads them again.
	 */
	public static synchronized void resetSsl() {
		for (int i = 0; i < PROPERTIES.length; i++) {
			System.clearProperty(PROPERTIES[i]);
		}
		// Clearing the flag last means a concurrent init, which waits on the same lock, starts
		// from no properties at all.
		initialized = false;
	}
}
