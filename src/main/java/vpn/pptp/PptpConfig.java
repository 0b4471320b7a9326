/*
 * Holds the PPTP server settings kept in a property-list configuration under keys that start with
 * KEY_PREFIX; field initializers and resetDefaults supply the fallback values. load fills every
 * field from the configuration, writes any missing key back with its fallback, and saves the file
 * once if anything was added. save copies every field back into the in-memory configuration
 * without writing the file, which its owner persists afterwards. The configuration object is
 * shared with that owner, which reads and writes other keys in it.
 */
package vpn.pptp;

import app.logging.LogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.log4j.Logger;

public class PptpConfig {
	private static Logger logger = LogConfig.getLogger(PptpConfig.class);
	/**
	 * Every setting key is this prefix followed by a dotted name such as "PPP.CCPEnabled".
	 */
	public static final String KEY_PREFIX = "Servers.com..apple..ppp..pptp.";
	
	/**
	 * List fields start empty; resetDefaults fills them in place, and load may replace them with
	 * the lists read from the configuration.
	 */
	private List<String> dnsServerAddresses = new ArrayList<String>();
	private List<String> dnsSearchDomains = new ArrayList<String>();
	private String configMethod = "Manual";
	private List<String> clientAddressRanges = new ArrayList<String>();
	private List<String> offeredRouteAddresses = new ArrayList<String>();
	private List<String> offeredRouteMasks = new ArrayList<String>();
	private List<String> offeredRouteTypes = new ArrayList<String>();
	private String interfaceSubType = "PPTP";
	private String interfaceType = "PPP";
	private List<String> authProtocols = new ArrayList<String>();
	private int ccpEnabled = 1;
	private List<String> ccpProtocols = new ArrayList<String>();
	private int lcpEchoEnabled = 1;
	private int lcpEchoFailure = 5;
	private int lcpEchoInterval = 60;
	private String logFile = "/var/log/ppp/vpnd.log";
	private int mppeKeySize128 = 1;
	private int mppeKeySize40 = 1;
	private int verboseLogging = 0;
	private int disconnectOnIdle = 1;
	private int disconnectOnIdleTimer = 7200;
	private int ipcpCompressionVj = 0;
	private boolean needsSave = false;
	private int maximumSessions = 128;
	
	
	/**
	 * Supplied by the caller and shared with it; putSetting changes it only in memory.
	 */
	private XMLPropertyListConfiguration plistConfig = null;
	
	public PptpConfig(XMLPropertyListConfiguration plistConfig) {
		this.plistConfig = plistConfig;

	}
	/**
	 * Only the list settings are reset; scalar fields keep their current values. Each list is
	 * cleared in place and given one default, except the client range, which gets two addresses.
	 */
	public void resetDefaults() {
		dnsServerAddresses.clear();
		dnsServerAddresses.add("8.8.8.8");

		authProtocols.clear();
		authProtocols.add("MSCHAP2");

		ccpProtocols.clear();
		ccpProtocols.add("MPPE");

		clientAddressRanges.clear();
		clientAddressRanges.add("192.168.240.200");
		clientAddressRanges.add("192.168.240.254");
		
		offeredRouteAddresses.clear();
		offeredRouteAddresses.add("192.168.240.1");
		
		offeredRouteMasks.clear();
		offeredRouteMasks.add("255.255.255.0");
		
		offeredRouteTypes.clear();
		offeredRouteTypes.add("Private");
	}
	
	public List<String> getClientAddressRanges() {
		return clientAddressRanges;
	}
	
	public void putSetting(String key, Object value) {
		plistConfig.setProperty(KEY_PREFIX + key, value);
	}
	
	/**
	 * A missing key is written back with its default and sets needsSave, so the file is saved once
	 * at the end. Interface.* are read directly and become null if absent.
	 */
	@SuppressWarnings("unchecked")
	public void load() {
		resetDefaults();
		dnsSearchDomains = getListSetting("DNS.OfferedSearchDomains", dnsSearchDomains);
		dnsServerAddresses = getListSetting("DNS.OfferedServerAddresses", dnsServerAddresses);
		configMethod = getStringSetting("IPv4.ConfigMethod", configMethod);
		clientAddressRanges = getListSetting("IPv4.DestAddressRanges", clientAddressRanges);
		offeredRouteAddresses = getListSetting("IPv4.OfferedRouteAddresses", offeredRouteAddresses);
		offeredRouteMasks = getListSetting("IPv4.OfferedRouteMasks", offeredRouteMasks);
		offeredRouteTypes = getListSetting("IPv4.OfferedRouteTypes", offeredRouteTypes);
		interfaceSubType = plistConfig.getString(KEY_PREFIX + "Interface.SubType");
		interfaceType = plistConfig.getString(KEY_PREFIX + "Interface.Type");
		authProtocols = getListSetting("PPP.AuthenticatorProtocol", authProtocols);
		ccpEnabled = getIntSetting("PPP.CCPEnabled", ccpEnabled);
		ccpProtocols = getListSetting("PPP.CCPProtocols", ccpProtocols);
		disconnectOnIdle = getIntSetting("PPP.DisconnectOnIdle", disconnectOnIdle);
		disconnectOnIdleTimer = getIntSetting("PPP.DisconnectOnIdleTimer", disconnectOnIdleTimer);
		ipcpCompressionVj = getIntSetting("PPP.IPCPCompressionVJ", ipcpCompressionVj);
		lcpEchoEnabled = getIntSetting("PPP.LCPEchoEnabled", lcpEchoEnabled);
		lcpEchoFailure = getIntSetting("PPP.LCPEchoFailure", lcpEchoFailure);
		lcpEchoInterval = getIntSetting("PPP.LCPEchoInterval", lcpEchoInterval);
		logFile = getStringSetting("PPP.Logfile", logFile);
		mppeKeySize128 = getIntSetting("PPP.MPPEKeySize128", mppeKeySize128);
		mppeKeySize40 = getIntSetting("PPP.MPPEKeySize40", mppeKeySize40);
		verboseLogging = getIntSetting("PPP.VerboseLogging", verboseLogging);
		maximumSessions = getIntSetting("Server.MaximumSessions", maximumSessions);
		
		// A single save covers all keys added during this load, and clearing the flag means a
		// later load saves only if it adds keys again.
		if (needsSave) {
			try {
				plistConfig.save();
			} catch (ConfigurationException e) {
				logger.error(e, e);
			}
			// The flag is cleared even when saving failed; the error is only logged.
			needsSave = false;
		}
	}
	
	public List<String> getDnsServerAddresses() {
		return dnsServerAddresses;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getListSetting(String key, List<String> defaultValue) {
		List<String> list = null;
		try {
			// A missing key yields the null default instead of an empty list, and that null is how
			// absence is detected.
			list = plistConfig.getList(KEY_PREFIX + key, null);
		} catch (NoSuchElementException nsee) {
			
		}
		if (list == null) {
			// The caller's default list object is both returned and stored in the configuration,
			// so both refer to the same list.
			list = defaultValue;
			putSetting(key, defaultValue);
			logger.warn("Need list key:" + key);
			needsSave = true;
		}
		return list;
	}

	
	public int getIntSetting(String key, int defaultValue) {
		// -999 marks a missing key
		int intValue = -999;
		try {
			// getInt without a default throws NoSuchElementException for a missing key, which
			// leaves the marker value in place.
			intValue = plistConfig.getInt(KEY_PREFIX + key);
		}
		catch(NoSuchElementException nsee) {
			
		}
		if (intValue == -999) {
			intValue = defaultValue;
			logger.warn("Need int key:" + key);
			putSetting(key, defaultValue);
			needsSave = true;
		}
		return intValue;
	}


	public String getStringSetting(String key, String defaultValue) {
		String stringValue = "";
		try {
			// getString, unlike getInt, returns null for a missing key, and the null check below
			// relies on that.
			stringValue = plistConfig.getString(KEY_PREFIX + key);
		}
		catch(NoSuchElementException nsee) {
			
		}
		
		if (stringValue == null) {
			stringValue = defaultValue;
			logger.warn("Need string key:" + key);
			putSetting(key, defaultValue);
			needsSave = true;
		}
		return stringValue;
	}
	
	/**
	 * Writes every field back under its key in memory only; the caller must save the configuration
	 * to make it last.
	 */
	public void save() {
		putSetting("DNS.OfferedSearchDomains", dnsSearchDomains); 
		putSetting("DNS.OfferedServerAddresses", dnsServerAddresses);
		putSetting("IPv4.ConfigMethod", configMethod);
		putSetting("IPv4.DestAddressRanges", clientAddressRanges);
		putSetting("IPv4.OfferedRouteAddresses", offeredRouteAddresses);
		putSetting("IPv4.OfferedRouteMasks", offeredRouteMasks);
		putSetting("IPv4.OfferedRouteTypes", offeredRouteTypes);
		putSetting("Interface.SubType", interfaceSubType);
		putSetting("Interface.Type", interfaceType);
		putSetting("PPP.AuthenticatorProtocol", authProtocols);
		putSetting("PPP.CCPEnabled", ccpEnabled);
		putSetting("PPP.CCPProtocols", ccpProtocols);
		putSetting("PPP.DisconnectOnIdle", disconnectOnIdle);
		putSetting("PPP.DisconnectOnIdleTimer", disconnectOnIdleTimer);
		putSetting("PPP.IPCPCompressionVJ", ipcpCompressionVj);
		putSetting("PPP.LCPEchoEnabled", lcpEchoEnabled);
		putSetting("PPP.LCPEchoFailure", lcpEchoFailure);
		putSetting("PPP.LCPEchoInterval", lcpEchoInterval);
		putSetting("PPP.Logfile", logFile);
		putSetting("PPP.MPPEKeySize128", mppeKeySize128);
		putSetting("PPP.MPPEKeySize40", mppeKeySize40);
		putSetting("PPP.VerboseLogging", verboseLogging);
		
		// The log file and verbose flag are written under both the PPP. and Server. keys, but load
		// reads only the PPP. ones.
		putSetting("Server.Logfile", logFile);
		putSetting("Server.MaximumSessions", maximumSessions);
		putSetting("Server.VerboseLogging", verboseLogging);
	}
	
	public void onStart() {
	}

	public void onStop() {
	}

	
	public int getMppeKeySize128() {
		return mppeKeySize128;
	}
	
	public int getMppeKeySize40() {
		return mppeKeySize40;
	}
	public int getMaximumSessions() {
		return maximumSessions;
	}
	/**
	 * The field and the configuration entry are updated together, so saving the configuration
	 * picks up the new value without calling save().
	 */
	public void setMaximumSessions(int maximumSessions) {
		this.maximumSessions = maximumSessions;
		putSetting("Server.MaximumSessions", maximumSessions);
	}
	
	
}
