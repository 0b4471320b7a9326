/*
 * Static pass-throughs to the cluster.properties SettingStore. Each call fetches the store through
 * MessageNodeBase.getSettings, so reads and writes reach the store the cluster node uses.
 */
package cluster.lb;

import cluster.MessageNodeBase;

/**
 * The load balancer's settings: the cluster node settings that NodeSettingsPanel edits.
 */
public class ServerConfig {

	public static int getInt(String key, int defaultValue) {
		return MessageNodeBase.getSettings().getInt(key, defaultValue);
	}

	public static String getString(String key) {
		return MessageNodeBase.getSettings().getString(key);
	}

	public static void setString(String key, String value) {
		MessageNodeBase.getSettings().setString(key, value);
	}
}
