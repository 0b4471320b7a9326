/*
 * Starts an RMI registry on port 5858, constructs ProxyServer (which starts its UDP threads) and
 * binds it as ProxyAPI at the listen address read from admin.properties. If any step throws,
 * startRegistry returns false and startServer exits with status 1.
 */
package app.server2;

import app.server.ServerConfig;
import app.util.IntParser;

import com.elviro.common.Lifecycle;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

public class ProxyServerLauncher implements Lifecycle {

	public static boolean startRegistry() {

		try {

			if (log.isDebugEnabled()){
			
				log.debug("Creating rmi registry...");
			}

			// Create RMI Registy before we do anything else

			LocateRegistry

					.createRegistry(5858);

			if (log.isDebugEnabled()) {

				log.debug("Created rmi registry, and it listening on "

						+ 5858 +"...");

				log.debug("Constructing server implementations...");

			}

			// The server is constructed only after the registry exists, so it can be bound to it
			// below.
			ProxyServer api = new ProxyServer();

			if (log.isDebugEnabled()) {

				log.debug("Binding server to registry...");

			}

			ServerConfig config = new ServerConfig();

			String file = IntParser.resolvePath("admin.properties");

			// This default is used when the file or key is missing. A missing file is logged and
			// replaced by empty properties, and a failed config.init is logged while startup
			// continues.
			String listenAddr = "127.0.0.1"; 

			Properties params = ServerConfig.readProperties(file);

			if (params == null) {

				log.error("Cann't load \"" + file + "\". Use default setting.");

				params = new Properties();

			}

			try {

				config.init(params, "proxyadmin");

			} catch (Exception e) {

				log.error(e, e);

			}

			listenAddr = config.getString("listenAddr", listenAddr);

			config.getString("productName","A-Proxy");

			config.getString("version","unknown version");

			// Binding server to registry

			Naming.rebind("rmi://" + listenAddr + ":"

					+ 5858 + "/ProxyAPI", api);

			log.info("Administration Engine started successfully.");

			// Any exception, such as the registry port already being in use, is logged and
			// reported as false.
			return true;
		} catch (Exception x) {
			
			log.error(x.getMessage(),x);
			
			return false;
			
		}
	}

	public static void main(String[] args) {
		startServer(args);
	}

	public static void startServer(String[] args) {
		if(!startRegistry()){
			System.exit(1);
		}
	}
}
