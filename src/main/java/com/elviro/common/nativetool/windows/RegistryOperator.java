/*
 * Wraps native Windows registry calls behind Java methods that report failures as
 * RegistryException. The constructor loads the native library on Windows and opens a path into the
 * byte array buff. Every later native call receives that same buff, so it acts as the open handle
 * until close sets it to null. Each wrapper clears msg, makes the native call, then throws if msg
 * became non-null. No Java code here sets msg to a non-null value, so that error text comes from
 * the native side.
 */
package com.elviro.common.nativetool.windows;

import app.logging.LogConfig;

import com.elviro.common.OsDetector;

import org.apache.log4j.Logger;

public class RegistryOperator {
	private static Logger logger = LogConfig.getLogger(RegistryOperator.class);

	public final static String[] KEYS = { "HKEY_LOCAL_MACHINE",
			"HKEY_CURRENT_USER", "HKEY_CLASSES_ROOT", "HKEY_USERS",
			"HKEY_CURRENT_CONFIG", "HKEY_DYN_DATA" };

	/**
	 * Name passed to System.loadLibrary; init replaces it, and each constructor call reloads
	 * whatever name is stored here.
	 */
	private static String libraryName = "vpnxcore";

	private native boolean open(byte[] buff, String handleName,
			boolean allowCreate);

	/**
	 * Loads the library only when OsDetector reports Windows; on other systems the name is only
	 * stored.
	 */
	public static void init(String libName) {
		libraryName = libName;
		if (OsDetector.isWindows()) {
			try {
				System.loadLibrary(libraryName);
			} catch (Exception e) {
				logger.error("Can't find " + libraryName + ".dll", e);
			}
		}
	}

	/**
	 * Handle storage filled by the native open call and passed to every native method; close sets
	 * it to null, so a second close does nothing.
	 */
	public byte[] buff = new byte[128];

	/**
	 * Error text for the last wrapped call; cleared before and checked after each native call.
	 */
	public String msg;

	public RegistryOperator(String objectPath, boolean allowCreate)
			throws RegistryException {
		init(libraryName);
		clearMessage();
		// open reports failure by returning false; the exception text appends any msg it left, or
		// nothing if msg is null.
		if (!open(buff, objectPath, allowCreate)) {
			String info = msg == null ? "" : msg;
			throw new RegistryException("Cannot open folder '" + objectPath
					+ "' " + info);
		}
		// open can also return true while leaving a message, and that message is still raised as
		// an exception.
		checkMessage();
	}

	private void clearMessage() {
		msg = null;
	}

	private void checkMessage() throws RegistryException {
		if (msg != null) {
			throw new RegistryException(msg);
		}
	}

	public void close() {
		if (buff != null) {
			closeReg(buff);
			buff = null;
		}
	}

	private native void closeReg(byte[] buff);

	/**
	 * Releases the handle if the object is collected without an explicit close.
	 */
	protected void finalize() {
		close();
	}

	// ///////////// string methods //////////

	public native String loadS(byte[] buff, String valueName, String def);

	public String load(String key, String def) throws RegistryException {
		clearMessage();
		String ret = loadS(buff, key, def);
		checkMessage();
		return ret;
	}

	// ///////////// integer methods ////////////

	public native int loadI(byte[] buff, String valueName, int def);

	public int load(String key, int def) throws RegistryException {
		clearMessage();
		int ret = loadI(buff, key, def);
		checkMessage();
		return ret;
	}
	
	public native int loadB(byte[] buff, String valueName, byte[] b);

	public int loadBinary(String key, byte[] b) throws RegistryException {
		clearMessage();
		int ret = loadB(buff, key, b);
		checkMessage();
		return ret;
	}

	// //////////// string methods ///////////////

	public native void save(byte[] buff, String key, String value);

	public void save(String key, String value) throws RegistryException {
		clearMessage();
		save(buff, key, value);
		checkMessage();
	}

	// /////////// integer methods ////////////

	public native void saveI(byte[] buff, String key, int value);

	public void save(String key, int value) throws RegistryException {
		clearMessage();
		saveI(buff, key, value);
		checkMessage();
	}

	public native void saveB(byte[] buff, String key, byte[] b, int len);

	public void saveBinary(String key, byte[] b, int len)
			throws RegistryException {
		clearMessage();
		saveB(buff, key, b, len);
		checkMessage();
	}

	public native void erase(byte[] buff, String valueName);

	public void erase(String key) throws RegistryException {
		clearMessage();
		erase(buff, key);
		checkMessage();
	}
	
	/**
	 * Logs the exception instead of throwing, for callers that can carry on after a failed erase.
	 */
	public void eraseWithoutException(String key) {
		try {
			erase(key);
		} catch (RegistryException e) {
			logger.error(e);
		}
	}

	// ////////////// RegistryEntry methods //////////////

	public native int enumKey(byte[] buff, int iSubKey, String[] key);

	/**
	 * Returns null when the native call yields zero or a negative type, which ends index loops
	 * such as the one in main; otherwise the name written into key[0] is paired with that type.
	 */
	public RegistryEntry enumKeys(int iSubKey) throws RegistryException {
		clearMessage();
		// A single-slot array lets the native call hand back a name alongside its int result.
		String[] key = new String[1];
		int t = enumKey(buff, iSubKey, key);
		checkMessage();
		if (t <= 0)
			return null;
		return new RegistryEntry(key[0], t);
	}

	public native String enumSection(byte[] buff, int idx);

	/**
	 * Returns the native result unchanged; main treats null as the end of the sections.
	 */
	public String enumSections(int idx) throws RegistryException {
		clearMessage();
		String ret = enumSection(buff, idx);
		checkMessage();
		return ret;
	}

	/**
	 * Demo: opens the path with creation allowed, prints entries by index until enumKeys returns
	 * null, prints sections until enumSections returns null, then loads one string with default
	 * "1".
	 */
	public static void main(String[] args) throws Exception {
		RegistryOperator p = new RegistryOperator(
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run",
				true);

		int i=0;
		RegistryEntry re;
		String client;
		while((re = p.enumKeys(i)) != null) {
			System.out.println("[" + (i++) + "] name=" + re.getName() + " t=" + re.getType());
		}
		i=0;
		while((client = p.enumSections(i)) != null) {
			System.out.println("[" + (i++) + "] name=" + client);
		}
		String v = p.load("vpnx", "1");
		System.out.println(v);
		p.close();
	}

}
