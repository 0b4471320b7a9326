/*
 * Turns admin requests into calls on AppLifecycle, which owns both the instances and the live
 * settings object. start and stop expand their name lists through instanceIds. saveProp rewrites
 * the live settings under their lock and then writes the file.
 */
package com.elviro.server.admin;

import app.logging.LogConfig;

import com.elviro.server.proxy.Stateful;

import config.AppLifecycle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The proxy administration that the admin GUI calls over RMI, through ProxyServer, as
 * "admin.AdminServer": it reads and saves the settings of the proxy instances and starts, stops
 * and reports the instances that config.AppLifecycle runs. Byte replies are 0 when done, -1 when
 * not.
 */
public class AdminServer implements Stateful {

	private static Logger log = LogConfig.getLogger(AdminServer.class);

	/** Starts the named instances (ids as "http_proxy(0)"); "all" names every instance. */
	public Byte start(Vector names) {
		byte result = 0;
		for (String id : instanceIds(names)) {
			// One failure makes the reply -1, but the loop still tries the remaining instances.
			if (!AppLifecycle.start(id)) {
				result = -1;
			}
		}
		return result;
	}

	public Byte stop(Vector names) {
		for (String id : instanceIds(names)) {
			AppLifecycle.stop(id);
		}
		// The reply is 0 whatever AppLifecycle.stop did.
		return 0;
	}

	public Properties readProp() {
		return AppLifecycle.getProperties();
	}

	/** Replaces all settings with the given ones and writes them to the settings file. */
	public Byte saveProp(Properties props) {
		Properties settings = AppLifecycle.getProperties();
		// Single Properties calls from elsewhere lock the same object, so no reader sees the
		// settings between clear and putAll.
		synchronized (settings) {
			settings.clear();
			settings.putAll(props);
		}
		try {
			AppLifecycle.save();
			return 0;
		} catch (IOException e) {
			// The in-memory settings keep the new values even when writing the file fails.
			log.error("Can't save the proxy settings: " + e.getMessage());
			return -1;
		}
	}

	/** The state of every instance, "running" or "stopped", under its id; there is one view. */
	public Hashtable getStatus(Integer view) {
		Hashtable status = new Hashtable();
		for (String id : AppLifecycle.getInstanceIds()) {
			// An instance with no server object counts as stopped.
			boolean running = AppLifecycle.getServer(id) != null && AppLifecycle.getServer(id).isActive();
			status.put(id, running ? "running" : "stopped");
		}
		return status;
	}

	private List<String> instanceIds(Vector names) {
		// "all" anywhere in the list overrides the other names; otherwise the names are copied as
		// given and must be strings.
		return names.contains("all") ? AppLifecycle.getInstanceIds() : new ArrayList<String>(names);
	}
}
