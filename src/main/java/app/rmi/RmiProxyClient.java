/*
 * Looks up a remote service over RMI and registers or releases a callback listener with it.
 * createProxy yields the proxy that registerCallback and removeCallback take, and registerCallback
 * returns the handle that removeCallback later releases. Failures are logged and reported as null
 * or -1 rather than thrown.
 */
package app.rmi;

import app.logging.LogConfig;

import com.elviro.common.RemoteService;
import com.elviro.common.RemoteListener;

import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

public class RmiProxyClient {
	private static transient Logger log = LogConfig.getLogger("com.elviro.client.RmiReflectionClientTools");
	private static boolean enabled = true;
	/**
	 * Shared by all callers; each createProxy call overwrites it, with null on failure.
	 */
	private static RemoteService proxyAPI = null;

	public static RemoteService createProxy(String ip) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Get proxy api");
			}
			// Port 5858 and binding name ProxyAPI are fixed; ip supplies only the host part of the
			// URL.
			proxyAPI = (RemoteService) Naming.lookup("rmi://" + ip + ":5858/ProxyAPI");
		} catch (Exception ex) {
			log.error("Get proxy api error!", ex);
			proxyAPI = null;
		}

		return proxyAPI;
	}

	public static long registerCallback(RemoteListener listener, RemoteService proxy) {
		if (proxy == null) {
			return -1L;
		}
		long handle = -1L;

		try {
			if (!(listener instanceof RemoteListener)) {
				long l = proxy.getRevision();

				return l;
			}
			try {
				// Unexporting first lets a listener exported by an earlier registration be
				// exported again; the error when it was not exported is ignored.
				UnicastRemoteObject.unexportObject(listener, true);
			} catch (Exception ignored) {
			}

			try {
				// Port 0 lets RMI choose an anonymous port; if export fails, submit is still
				// attempted.
				UnicastRemoteObject.exportObject(listener, 0);
			} catch (Exception ex) {
				log.error("Call back disabled");
				ex.printStackTrace();
			}

			handle = proxy.submit(listener);

			return handle;
		} catch (Exception e) {
			log.error(e);
			return handle;
		}
	}

	public static byte removeCallback(RemoteService proxy, long handle) {
		// Negative handles, such as the -1 from a failed registration, are refused without a
		// remote call.
		if (handle < 0L) {
			return -1;
		}
		try {
			proxy.releaseHandle(handle);

			return 0;
		} catch (Exception e) {
			log.error(e);
			return -1;
		}
	}
}
