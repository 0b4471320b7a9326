package com.elviro.vpn.common;

import java.io.File;

/**
 * Points Java's SSL/TLS sockets (the tcp(ssl/tls) listeners and the proxy connections) at the key
 * store "serverkeystore" and the trust store "clienttruststore" of the working directory, or at
 * the copies under "default/" when those are missing. The store password is the "keystorePass"
 * setting.
 */
public class SslSetup {
	private static boolean initialized = false;

	private static final String[] PROPERTIES = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
			"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

	public static synchronized void initSslJavaProperties() {
		if (initialized) {
			return;
		}
		String password = ConfigManager.getEncryptedValue("keystorePass", null);
		setStore(0, "serverkeystore", password);
		setStore(2, "clienttruststore", password);
		initialized = true;
	}

	private static void setStore(int index, String name, String password) {
		File store = new File(name);
		if (!store.exists()) {
			store = new File("default", name);
		}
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
		initialized = false;
	}
}
