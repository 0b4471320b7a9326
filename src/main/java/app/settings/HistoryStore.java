/*
 * Keeps a process-wide registry of history stores, one per path string, each lazily backed by a
 * properties file. forPath returns the registered store for a path, or creates and registers one.
 * loadProperties reads the file once and caches the Properties object, creating the file and its
 * folders when absent. Callers edit that cached object directly and then call save, which stamps a
 * changedTime entry and rewrites the whole file. A failed load blocks every later save until
 * unload clears the cache and a new load succeeds.
 */
package app.settings;

import com.elviro.common.ExtendedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import app.logging.LogConfig;
import org.apache.log4j.Logger;

/**
 * This class is used as history manage
 * <pre>
 *  HistoryStore store = HistoryStore.forPath("config/history");
 *  Properties properties = store.loadProperties();
 *  properties.setProperty("update", "100");
 *  store.save();
 * </pre>
 * 
 */

public final class HistoryStore {
	private static Logger logger = LogConfig.getLogger(HistoryStore.class);

	private static final String defaultPath = "config/history";

	private String path = "";
	private Properties properties = null;
	private boolean absolute = false;
	private long changedTime = 0l;
	private boolean loadFailed = false;

	private HistoryStore(String path) {
		if (path != null) {
			this.path = path;
		}
	}

	/**
	 * Shared by forPath and unregister; lookups are linear scans with exact string comparison, so
	 * "config/history" and "./config/history" give two separate stores.
	 */
	private static Vector stores = new Vector();

	public static HistoryStore forPath(String path) {
		int count = stores.size();
		for (int index = 0; index < count; index++) {
			HistoryStore store = (HistoryStore) stores.elementAt(index);
			if (store.getPath().equals(path)) {
				return store;
			}
		}
		HistoryStore store = new HistoryStore(path);
		stores.addElement(store);
		return store;
	}

	public static void unregister(String path) {
		int count = stores.size();
		HistoryStore store = null;
		for (int index = 0; index < count; index++) {
			HistoryStore entry = (HistoryStore) stores.elementAt(index);
			if (entry.getPath().equals(path)) {
				store = entry;
			}
		}
		if(store != null) stores.remove(store);
	}
	
	public static HistoryStore getDefault() {
		return forPath(defaultPath);
	}

	public void clear(String key) {
		properties.clear();
	}

	public void unload() {
		this.properties = null;
	}

	/**
	 * A relative path resolves against user.dir, e.g. "config/history" becomes
	 * user.dir/config/history. The absolute flag must be set before the first load, because the
	 * result is cached.
	 */
	public Properties loadProperties() {
		if (this.properties != null)
			return this.properties;
		this.properties = new ExtendedProperties();
		loadFailed = false;
		try {
			File file = null;
			if (absolute) {
				file = new File(path);
			} else {
				file = new File(System.getProperties().getProperty("user.dir") + File.separator + path);
			}
			File dir = file.getParentFile();
			// dir is null only for an absolute path with no parent; then a missing file is not
			// created, opening it fails, and loadFailed is set.
			if ((dir != null) && (!file.exists())) {
				if (!dir.exists())
					dir.mkdirs();
				file.createNewFile();
			}

			InputStream input = new FileInputStream(file);
			properties.load(input);
			input.close();
		} catch (Exception exception) {
			// Failures leave the properties empty or partly loaded, and save then keeps the file as is.
			loadFailed = true;
			logger.error(exception, exception);
		}
		return properties;
	}

	public synchronized void save() {
		if (loadFailed) {
			logger.error("History not saved, it was not fully loaded from " + path);
			return;
		}
		// Epoch milliseconds, stored as a decimal string so that it is written out with the other
		// entries.
		changedTime = System.currentTimeMillis();
		this.properties.put("changedTime", changedTime + "");
		storeProperties(properties);
	}

	private synchronized void storeProperties(Properties properties) {
		try {
			File file = null;
			if (absolute) {
				file = new File(path);
			} else {
				file = new File(System.getProperties().getProperty("user.dir") + File.separator + path);
			}
			OutputStream output = new FileOutputStream(file);
			properties.store(output, "history");
			output.close();
		} catch (Exception exception) {
			logger.error(exception, exception);
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isAbsolute() {
		return absolute;
	}

	public void setAbsolute(boolean absolute) {
		this.absolute = absolute;
	}

	public long getChangedTime() {
		return changedTime;
	}

}
