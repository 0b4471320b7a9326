/*
 * Keeps one process-wide TLS setup in static fields and hands out secure or plain sockets from it.
 * initialize reads the security section of the application config file and picks the key and trust
 * store files, falling back to bundled defaults. It then builds the shared SSL socket factories.
 * The create methods never call initialize, so it must run before any secure socket is requested,
 * or the factory fields are still null. Plain sockets need no setup.
 */
package app.filter;

import app.logging.LogConfig;
import app.server.ServerConfig;
import config.AppLifecycle;
import i18n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class SslSocketDirector {
	private static boolean initialized = false;
    private static String serverKeyStorePath="serverkeystore";	
    private static String clientTrustStorePath="clienttruststore";
    /**
     * Fallbacks used when the working-directory stores are missing; if a fallback is missing too,
     * initialize exits the process.
     */
    private static String defaultServerKeyStorePath="default/serverkeystore";	
    private static String defaultClientTrustStorePath="default/clienttruststore";
    /**
     * Overwritten by the keystorePass setting when present; both the key store and the trust store
     * are opened with it.
     */
    private static char[] keyStorePassword="KEYSTORE_PASSWORD".toCharArray(); 
    /**
     * Unlocks private key entries in KeyManagerFactory and is set from the same keystorePass
     * value.
     */
    private static char[] keyPassword="KEYSTORE_PASSWORD".toCharArray(); 
    private static SSLServerSocketFactory serverSocketFactory = null;
    private static SSLSocketFactory socketFactory = null;
    private static Logger logger = LogConfig
    		.getLogger("SocketDirector.class");
    /**
     * Shared by every initialize call; each call reloads the file and re-reads the security
     * section.
     */
    private static ServerConfig config = new ServerConfig();
    private static boolean needClientAuth = true;
    private static String keyStorePass = null;
    private static boolean useNativeSsl = false;
    private static String nativeProviderName = "";
	
    static{
    	if(useNativeSsl){
	    	if (logger.isDebugEnabled() ) 
	    	{
	    		logger.debug("read to load native lib :birdssoftsslsocket" );
	    	}
	    	System.loadLibrary("birdssoftsslsocket");
    	}
    }
    
	public static void initialize() throws Exception {
		// The config file is looked up in the JVM working directory, not on the classpath.
		String configPath = (new StringBuilder()).append(
                System.getProperty("user.dir")).append(File.separator)
                .append(AppLifecycle.CONFIG_FILE).toString();
		config.loadFile(configPath);
		// Later reads come from the security section and use the given defaults when a key is
		// absent: client authentication on, native SSL off, provider openssl.
		config.setObjectName("security");
		needClientAuth = config.getBoolean("useClientAuthentication",true);
		useNativeSsl = config.getBoolean("useNativeSSLSolution",false);
		nativeProviderName = config.getString("nativeProviderName","openssl");
		keyStorePass = config.getString("keystorePass");
		// Without a keystorePass entry, both passwords keep their built-in value.
		if(keyStorePass != null){
			keyStorePassword = keyStorePass.toCharArray();
			keyPassword = keyStorePass.toCharArray();
		}
		
		if(!useNativeSsl){
			// A missing store in the working directory switches the static path to the default
			// copy, and that switch holds for all later initialize calls.
			if(!new File(clientTrustStorePath).exists()){
				File defaultFile = new File(defaultClientTrustStorePath);
				logger.info(Messages.lookup("you_havent_generated_the_trust_keystore"));
				logger.info(Messages.lookup("recommand_you_to_generate_it_for_sercure_purpose"));
				logger.info(Messages.lookup("using_default_trust_key_store_which_isn_t_sercure"));
				
				if( !defaultFile.exists() ) {
					logger.warn("Cann't load file \"default/clienttruststore\"." +
							"Please make sure the file is in work directory!\nExiting...");
					try {
						// Sleeps five seconds after the warning, then ends the whole JVM with
						// status -1, so initialize never returns in this case.
						Thread.sleep(5000);
					} catch (Exception e) {
						
					}
					System.exit(-1);
				}
				
				clientTrustStorePath = defaultClientTrustStorePath;
			}
	
	        if(!new File(serverKeyStorePath).exists()){
	        	File defaultFile = new File(defaultServerKeyStorePath);
	        	
	        	logger.info(Messages.lookup("you_haven_t_generate_the_server_key_store"));
	        	logger.info(Messages.lookup("recommand_you_to_generate_it_for_sercure_purpose"));
				logger.info(Messages.lookup("using_default_server_key_store_which_isn_t_sercure"));
	
				if( !defaultFile.exists() ) {
					logger.warn("Cann't load file \"default/serverkeystore\"." +
							"Please make sure the file is in work directory!\nExiting...");
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						
					}
					System.exit(-1);
				}
				serverKeyStorePath = defaultServerKeyStorePath;
	        }
	        
			KeyStore serverKeyStore = KeyStore.getInstance("JKS");
			serverKeyStore.load(new FileInputStream(serverKeyStorePath), keyStorePassword);
	
			KeyStore clientTrustStore = KeyStore.getInstance("JKS");
			// The trust store is opened with the key store password, so both files must share it.
			clientTrustStore.load(new FileInputStream(clientTrustStorePath), keyStorePassword);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
	
			kmf.init(serverKeyStore, keyPassword);
			tmf.init(clientTrustStore);
	
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Unlike ConfigurableSocketDirector, the factory's trust managers are used as they
			// are, so trust-store changes only take effect after another initialize call.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	        socketFactory = sslContext.getSocketFactory();

	        serverSocketFactory = sslContext.getServerSocketFactory();
		}
		initialized = true;
	}
	
	public static SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}

	public static ServerSocket createServerSocket(int port,boolean secure)
			throws IOException {
		return createServerSocket(port, 0, secure);
	};

	public static ServerSocket createServerSocket(int port, int backlog,
			boolean secure) throws IOException {
		InetAddress addr = null;
		return createServerSocket(port, backlog, addr, secure);

	};

	public static ServerSocket createServerSocket(int port, int backlog,
			InetAddress ip, boolean secure) throws IOException {
		ServerSocket sock = null;
		// A backlog below 1 becomes 50. The overloads without a backlog pass 0, so they always get
		// 50.
		if (backlog < 1) {
			backlog = 50;
		}

		if (secure) { 
			// Secure server sockets enable just the factory's default suites. They demand a client
			// certificate when useClientAuthentication is true, which is also its default.
			if(!useNativeSsl){
				if (ip == null) {
					sock = serverSocketFactory
							.createServerSocket(port, backlog);
				} else {
					sock = serverSocketFactory.createServerSocket(port, backlog,
							ip);
				}			
				((SSLServerSocket) sock).setEnabledCipherSuites(serverSocketFactory
						.getDefaultCipherSuites());
				((SSLServerSocket) sock).setNeedClientAuth(needClientAuth);
			}else{
				// For the openssl provider no socket is made and null is returned; other provider
				// names raise IOException.
				if(nativeProviderName.equalsIgnoreCase("openssl")){
					// the native openssl provider creates no socket here
					
				}else{
					throw new IOException("No the support the ssl native provider:" + nativeProviderName);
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
	};

	public static Socket createSocket(InetAddress addr, int port,
			boolean secure) throws UnknownHostException, IOException {

		// Connects by the literal IP text of the address.
		return createSocket(addr.getHostAddress(), port, secure);
	};

	public static Socket createSocket(String host, int port, boolean secure)
			throws UnknownHostException, IOException {
		Socket sock = null;

		if (secure) {
			if (logger.isDebugEnabled() ) logger.debug((new StringBuilder()).append("Use ssl to connect server:").append(host).append("/").append(port).toString());			
			
			if(!useNativeSsl){
				// This connects at once; the TLS handshake starts on the first read or write, or
				// on an explicit startHandshake.
				sock = socketFactory.createSocket(host, port);
		
				((SSLSocket) sock).setEnabledCipherSuites(socketFactory
						.getDefaultCipherSuites());
			}else{
				if(nativeProviderName.equalsIgnoreCase("openssl")){
					// the native openssl provider creates no socket here
					
				}else{
					throw new IOException("Cann't support the ssl native provider:" + nativeProviderName);
				}
			}

		} else {
			sock = new Socket(host, port);
		}

		return sock;
	};

	/**
	 * Replaces the client factory used by later secure createSocket calls; the server factory
	 * stays as initialize built it.
	 */
	public static void setSocketFactory(SSLSocketFactory socketFactory) {
		SslSocketDirector.socketFactory = socketFactory;
	}
	
	/**
	 * Creating an instance only triggers class loading and the static block; initialize is not
	 * called.
	 */
	public static void main(String args[]){
		SslSocketDirector director = new SslSocketDirector();		
	}

}
