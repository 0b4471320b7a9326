/*
 * Talks to a remote admin server over an RMI proxy: connect builds the proxy for
 * AdminMain.manageServer, registers this object for callbacks to get a client id and starts a
 * heartbeat, and each later request passes that id to invokeAsync on "admin.AdminServer". The
 * byte-returning requests share one code scheme: -2 when no proxy exists, -1 on an exception or a
 * non-Byte reply, otherwise the server's own byte. The static lastStatus is written both by pushed
 * onEvent messages and by lookupById replies.
 */
package app.admin;

import admin.gui.AdminMain;

import app.logging.LogConfig;
import app.rmi.RmiProxyClient;
import app.store2.PropertyBag;

import com.elviro.common.RemoteService;
import com.elviro.common.RemoteListener;
import com.elviro.common.ServerConstants;
import com.elviro.common.StatusHandler;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import net.selrilin.HeartbeatManager;

import org.apache.log4j.Logger;

public class AdminClient implements StatusHandler, ServerConstants,
		Serializable, RemoteListener {
	private static transient Logger log = LogConfig
			.getLogger("com.elviro.client.admin.AdminClient");
	private transient boolean connected = true;
	/**
	 * Stays -1 until registerCallback succeeds; it is the only instance field not marked
	 * transient, so it is all a serialized copy keeps.
	 */
	long clientId = -1;
	private transient String serverHost = "127.0.0.1";
	private transient RemoteService serverProxy = null;
	private transient Properties props = null;
	private transient boolean ready = false;
	public static transient PropertyBag lastStatus = null;
	/**
	 * Shared by every instance; lookupById clears it after a failed call and only connect sets it
	 * back.
	 */
	private static transient boolean statusPollEnabled = true;

	public void setProperties(Properties props) {
		this.props = props;
	}

	public AdminClient() {
	}

	public boolean connect() {
		lastStatus = new PropertyBag();
		serverHost = AdminMain.manageServer;
		serverProxy = RmiProxyClient.createProxy(serverHost);

		// A negative id means registration failed, so no heartbeat starts and connect returns
		// false, but the proxy created above is still kept, so later calls go to the server
		// instead of returning -2.
		clientId = RmiProxyClient.registerCallback(this, serverProxy);
		if (clientId < 0) {
			if (log.isDebugEnabled()) {
				log.debug("Get client id failed!");
			}
			return false;
		}
		HeartbeatManager.start(serverHost, clientId);
		statusPollEnabled = true;
		return true;
	}

	public byte validateRows(Vector rowIds) {
		Object result = null;

		Object[] args = new Object[1];
		args[0] = rowIds;

		try {
			if (this.serverProxy == null)
				return -2; // server not connected

			result = this.serverProxy.invokeAsync("admin.AdminServer", "start",
					args, clientId);
		} catch (Exception e) {
			log.error(e);
		}

		// A caught exception leaves result null, so it ends here as -1, the same code as a reply
		// of any other type.
		if (result instanceof Byte)
			return (Byte) result;
		else
			return -1; // exception
	}

	public byte applyRows(Vector rowIds) {
		Object result = null;

		Object[] args = new Object[1];
		args[0] = rowIds;

		try {
			if (this.serverProxy == null)
				return -2; // server not connected

			result = this.serverProxy.invokeAsync("admin.AdminServer", "stop",
					args, clientId);
		} catch (Exception e) {
			log.error(e);
		}

		if (result instanceof Byte)
			return (Byte) result;
		else
			return -1; // exception
	}

	/**
	 * Returns the server's reply object unchanged, so callers must check its type; Byte -2 and -1
	 * mark no proxy and an exception, and the exception is logged only when debug logging is on.
	 */
	public Object nextItem() {
		Object result = null;
		Object[] args = new Object[0];

		try {
			if (this.serverProxy == null)
				return (byte) -2;

			if (log.isDebugEnabled()) {
				log.debug("Call readProp");
			}
			return this.serverProxy.invokeAsync("admin.AdminServer",
					"readProp", args, clientId);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.error("", e);
			return (byte) -1;
		}

	}

	public byte processProperties(Properties props) {
		Object result = null;

		Object[] args = new Object[1];
		// A null argument falls back to the Properties given to setProperties, which is how
		// SaveAdminPropsAction saves them.
		if (props == null)
			props = this.props;
		args[0] = props;

		try {
			if (this.serverProxy == null)
				return -2; // server not connected

			result = this.serverProxy.invokeAsync("admin.AdminServer",
					"saveProp", args, clientId);
		} catch (Exception e) {
			log.error(e);
			return -1; // exception
		}

		if (result instanceof Byte)
			return (Byte) result;
		else
			return -1; // exception
	}

	public static void main(String[] args) {
		AdminClient client = new AdminClient();
		client.connect();
		Vector rows = new Vector();

		rows.addElement("http_proxy");
		rows.addElement("ftp_proxy");
		System.exit(0);
	}

	public void onEvent(Object event) throws RemoteException {
		if (log.isDebugEnabled())
			log.debug("Message from adminserver:" + event);
		if (event instanceof PropertyBag) {
			lastStatus = (PropertyBag) event;
		}

	}

	public Object lookupById(Integer id) {
		Object result = null;
		Object[] args = new Object[1];
		args[0] = id;

		try {
			if (this.serverProxy == null)
				return null; // server not connected
			// Once a call has failed this stays false, so each later call returns null without
			// contacting the server until connect runs again.
			if (statusPollEnabled) {
				result = this.serverProxy.invokeAsync("admin.AdminServer",
						"getStatus", args, clientId);

			}
		} catch (Exception e) {
			log.error(e, e);
			statusPollEnabled = false;
		}

		// A Hashtable reply refreshes lastStatus, a Byte reply empties it, and null (no proxy,
		// polling off or a failure) leaves it unchanged.
		if (result instanceof Hashtable) {
			lastStatus.setTable((Hashtable) result);
		} else if (result instanceof Byte) {
			lastStatus.setTable(null);
		}
		return result;
	}

	public byte processPair(String key, String value) {
		throw new UnsupportedOperationException(
				"Method login() not yet implemented.");
	}

}
