/*
 * Wraps the cached Properties of a HistoryStore with typed getters and setters, and writes the
 * whole file after every change. Each store is tied to one history path and registered in a static
 * list, so getInstance can return an existing store for the same name. Values read as booleans
 * accept several spellings. Encrypted values are kept as the "ENC:" prefix followed by the
 * PasswordEncryptor output.
 */
package app.settings;

import com.elviro.common.encrypt.PasswordEncryptor;

import java.util.Properties;
import java.util.Vector;

import app.logging.LogConfig;
import org.apache.log4j.Logger;

public class SettingStore {
	private static Logger logger = LogConfig.getLogger(SettingStore.class);

	private HistoryStore history = null;
	private Properties properties = null;
	private String host = "127.0.0.1";
	private static Vector<SettingStore> instances = new Vector<SettingStore>();

	/**
	 * Returns the registered store for the file name; when none matches, a new store is built,
	 * and its constructor adds it to instances.
	 */
	public static SettingStore getInstance(String name) {
		SettingStore history = null;
		int sessionCount = instances.size();
		if (sessionCount == 0) {
			history = new SettingStore(name);
			((Vector) instances).addElement(history);
			return history;
		} else {
			for (int index = 0; index < sessionCount; index++) {
				history = (SettingStore) instances.elementAt(index);
				if (history.getHistory().getPath().equals(name)) {
					return history;
				}
			}

		}

		history = new SettingStore(name);
		return history;
	}

	public String getHost() {
		return host;
	}

	public SettingStore(String name) {
		history = HistoryStore.forPath(name);
		// This is the same Properties object that HistoryStore caches, so edits made here and
		// through the history store see each other.
		properties = history.loadProperties();
		((Vector) instances).addElement(this);
	}

	public HistoryStore getHistory() {
		return history;
	}

	/**
	 * Words are compared case-insensitively and digits exactly: "Yes" gives true, "0" gives false,
	 * and "maybe" or null give defaultValue.
	 */
	public static boolean parseBoolean(String str, boolean defaultValue) {
		if (str == null)
			return defaultValue;
		if (str.equals("1") || str.toUpperCase().equals("TRUE")
				|| str.toUpperCase().equals("YES"))
			return true;
		if (str.equals("0") || str.toUpperCase().equals("FALSE")
				|| str.toUpperCase().equals("NO"))
			return false;
		return defaultValue;
	}

	/**
	 * Every setter saves at once, so setting several keys rewrites the file once per key.
	 */
	public synchronized void setString(String key, String str) {
		properties.setProperty(key, str);
		history.save();
	}

	public synchronized void setInt(String key, int value) {
		properties.setProperty(key, value + "");
		history.save();
	}

	public synchronized void setBoolean(String key, boolean value) {
		properties.setProperty(key, value ? "true" : "false");
		history.save();
	}

	public synchronized void remove(String key) {
		properties.remove(key);
		history.save();
	}

	public synchronized String getString(String key) {
		return properties.getProperty(key);
	}

	public synchronized String getStringOr(String key, String _default) {
		return properties.getProperty(key, _default);
	}

	/**
	 * A value without the prefix, including the default when the key is absent, is treated as
	 * plain text. It is returned as is, but also encrypted and written back under the key, so the
	 * next read finds the prefixed form.
	 */
	public synchronized String getEncryptedString(String key, String _default) {
		String value = getStringOr(key, _default);
		String decrypted;
		if (value == null) {
			decrypted = null;
		} else if (value.startsWith("ENC:")) {
			decrypted = PasswordEncryptor.getInstance().decrypt(
					value.substring(4));
		} else {
			String encrypted = PasswordEncryptor.getInstance().encrypt(value);
			setString(key, "ENC:" + encrypted);
			decrypted = value;
		}
		return decrypted;
	}

	public synchronized void setEncryptedString(String key, String value) {
		String encrypted = PasswordEncryptor.getInstance().encrypt(value);
		setString(key, "ENC:" + encrypted);
	}

	public Properties getProperties() {
		return properties;

	}

	public int getInt(String key, int _default) {
		try {
			// A missing key parses the default's own text back: default 5 gives "5" and then 5. A
			// non-numeric stored value is logged and also yields the default.
			return Integer.parseInt(getStringOr(key, _default + ""));
		} catch (NumberFormatException exception) {
			logger.error(exception, exception);
		}
		return _default;
	}

	public boolean getBoolean(String key, boolean _default) {
		String str = getStringOr(key, (_default) ? "true" : "false");
		return str.trim().equalsIgnoreCase("true");
	}

	/**
	 * Unlike parseBoolean, only "true" counts as true, in any case and with surrounding spaces;
	 * "1" or "yes" read as false.
	 */
	public boolean isTrue(String name, String _default) {
		return getStringOr(name, _default).trim().equalsIgnoreCase("true");
	}

	public void setFlag(String name, boolean flag) {
		setString(name, flag ? "true" : "false");
	}

}
