/*
 * Keeps per-key flags (verified, challenging, opened, watching) in one static map shared by all
 * callers. setChallenging and all the opened and watching accessors create an entry on first use,
 * but isVerified and setVerified do not. So verified can only be set once another call has created
 * the entry, and isVerified logs an error and returns false for an unseen key. Only the opened and
 * watching accessors are synchronized on the class.
 */
package app.dradevio;

import app.logging.LogConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UsbKeyStatusRegistry {

	private static Logger log = LogConfig.getLogger(UsbKeyStatusRegistry.class);

	/**
	 * Maps a key name to its status; no entry is ever removed.
	 */
	private static Map<String, UsbKeyStatusRegistry> statusMap = new HashMap<String, UsbKeyStatusRegistry>();
	
	private boolean verified = false;
	private boolean challenging = false;
	private boolean opened = false;
	private boolean watching = false;
	
	
	
	/**
	 * @return the verified
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * @param verified the verified to set
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * @return the challenging
	 */
	public boolean isChallenging() {
		return challenging;
	}

	/**
	 * @param challenging the challenging to set
	 */
	public void setChallenging(boolean challenging) {
		this.challenging = challenging;
	}

	/**
	 * An unknown key logs an error and reads as false.
	 */
	public static boolean isVerified(String key) {
		UsbKeyStatusRegistry status = (UsbKeyStatusRegistry) statusMap.get(key);
		if (status != null) {
			return status.verified;
		} else {
			log.error("The USB key status object is null");
			return false;
		}
	}

	/**
	 * Does nothing for an unknown key. For example, setChallenging("k", true) must come first for
	 * setVerified("k", true) to take effect.
	 */
	public static void setVerified(String key, boolean verified) {
		UsbKeyStatusRegistry status = (UsbKeyStatusRegistry) statusMap.get(key);
		if (status != null) {
			status.setVerified(verified);
		}
	}

	public static boolean isChallenging(String key) {
		UsbKeyStatusRegistry status = (UsbKeyStatusRegistry) statusMap.get(key);
		if(status != null){
			return status.challenging;
		}else{
			return false;
		}
	}

	/**
	 * Creates the entry when missing, so this call is one way a key first enters the map.
	 */
	public static void setChallenging(String key, boolean challenging) {
		UsbKeyStatusRegistry status = (UsbKeyStatusRegistry) statusMap.get(key);
		if(status !=null){
			status.setChallenging(challenging);
		}else{
			status = new UsbKeyStatusRegistry();
			status.setChallenging(challenging);
			((Map) statusMap).put(key, status);
		}
	}

	/**
	 * The status of a key, made on first use; like the challenging flag, a key not seen yet is
	 * neither opened nor watched.
	 */
	private static UsbKeyStatusRegistry status(String key) {
		UsbKeyStatusRegistry status = statusMap.get(key);
		if (status == null) {
			status = new UsbKeyStatusRegistry();
			statusMap.put(key, status);
		}
		return status;
	}

	/**
	 * Even a read creates an entry, which then lets setVerified work for that key.
	 */
	public static synchronized boolean isOpened(String key) {
		return status(key).opened;
	}

	public static synchronized void setOpened(String key, boolean opened) {
		status(key).opened = opened;
	}

	public static synchronized boolean isWatching(String key) {
		return status(key).watching;
	}

	public static synchronized void setWatching(String key, boolean watching) {
		status(key).watching = watching;
	}
}
