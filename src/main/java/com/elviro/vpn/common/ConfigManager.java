/*
 * A static front over one SettingStore for the client settings file. Every accessor goes to the
 * store held in the volatile field, and reloadConfig swaps in a new store. A Properties object
 * fetched before a reload still belongs to the old store and no longer follows the setters.
 */
package com.elviro.vpn.common;

import java.util.Properties;

import app.settings.HistoryStore;
import app.settings.SettingStore;

/**
 * The program's settings, kept in config_client.properties under the working directory (the
 * file that the settings export packs). Every setter writes the file at once.
 */
public class ConfigManager {
	private static final String CONFIG_FILE = "config_client.properties";

	/**
	 * volatile so every thread sees the store that reloadConfig puts in.
	 */
	private static volatile SettingStore settings = SettingStore.getInstance(CONFIG_FILE);

	public static String getValue(String key) {
		return settings.getString(key);
	}

	public static String getValueOrDefault(String key, String defaultValue) {
		return settings.getStringOr(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return settings.getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		settings.setBoolean(key, value);
	}

	public static int getInt(String key, int defaultValue) {
		return settings.getInt(key, defaultValue);
	}

	public static void setValue(String key, String value) {
		settings.setString(key, value);
	}

	public static void removeValue(String key) {
		settings.remove(key);
	}

	/**
	 * A value stored in plain text is returned as it is and written back encrypted.
	 */
	public static String getEncryptedValue(String key, String defaultValue) {
		return settings.getEncryptedString(key, defaultValue);
	}

	public static void setEncryptedValue(String key, String value) {
		settings.setEncryptedString(key, value);
	}

	/**
	 * The live settings: later setters change the object returned.
	 */
	public static Properties getProperties() {
		return settings.getProperties();
	}

	/**
	 * Reads the file again, for instance after an import has replaced it.
	 */
	public static synchronized void reloadConfig() {
		// Only reloadConfig is synchronized; a getter running during a reload uses whichever store
		// the field holds at that moment.
		HistoryStore.forPath(CONFIG_FILE).unload();
		settings = new SettingStore(CONFIG_FILE);
	}
}
