/*
 * Answers every licence query with fixed values through one eagerly created instance, so callers
 * see the same unlicensed results whether or not a licence file exists. reload only checks for the
 * file and logs, then swaps in a fresh LicenseInfo.
 */
package features;

import java.io.File;

import licensing.LicenseInfo;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

/**
 * The features and limits the installed licence grants. The licence file is ./license_key.lic
 * (installed by vpn.license.LicensePanel); nothing here decodes or validates one, so the flags
 * report the unlicensed state: no licence type, not valid, every feature off, and one concurrent
 * user, which the limits count as the server itself (no client sessions).
 */
public class FeatureFlags
{
	private static Logger log = LogConfig.getLogger(FeatureFlags.class);

	/**
	 * A relative name, so it is resolved against the process's working directory.
	 */
	public static final String LICENSE_FILE = "license_key.lic";

	private static FeatureFlags instance = new FeatureFlags();

	/**
	 * Replaced on every reload, so a caller that kept the old LicenseInfo still holds the earlier
	 * object.
	 */
	private LicenseInfo licenseInfo = new LicenseInfo();

	public static FeatureFlags getInstance()
	{
		return instance;
	}

	/**
	 * Reads the licence again after a new file is installed. A file that can't be validated leaves
	 * the unlicensed state as it is.
	 */
	public void reload()
	{
		// Only whether the file exists is checked; its contents are never read.
		if (new File(LICENSE_FILE).exists())
		{
			log.warn("The licence file " + LICENSE_FILE + " can't be validated; running unlicensed.");
		}
		licenseInfo = new LicenseInfo();
	}

	public LicenseInfo getLicenseInfo()
	{
		return licenseInfo;
	}

	public boolean isLicenseValid()
	{
		return false;
	}

	/**
	 * A named feature of the licence ("pptp", "proxyCenter", "clientBridge", "dmPwdReminder").
	 */
	public boolean hasFeature(String feature)
	{
		// The feature name is ignored, and every name gives false.
		return false;
	}

	public boolean isClusterEnabled()
	{
		return false;
	}

	public boolean isCompressEnabled()
	{
		return false;
	}

	public boolean isL2tpEnabled()
	{
		return false;
	}

	public boolean isTcpEnabled()
	{
		return false;
	}

	public boolean isTcpSslEnabled()
	{
		return false;
	}

	public boolean isSecureServer()
	{
		return false;
	}

	/**
	 * Whether the server keeps its UDP port; when not, HeartbeatTimer moves it periodically.
	 */
	public boolean isUdpPortFixed()
	{
		return false;
	}

	/**
	 * "true" or "false": with "String" appended, the message key FeatureList shows.
	 */
	public String getTcpStatus()
	{
		// Derived from isTcpEnabled, so here it is always "false", and the key FeatureList looks
		// up is "falseString".
		return String.valueOf(isTcpEnabled());
	}

	public String getSslTlsStatus()
	{
		return String.valueOf(isTcpSslEnabled());
	}

	public String getCompressionStatus()
	{
		return String.valueOf(isCompressEnabled());
	}

	/**
	 * The licensed rates; 0 is no limit recorded.
	 */
	public int getUploadSpeed()
	{
		return 0;
	}

	public int getDownloadSpeed()
	{
		return 0;
	}

	/**
	 * The licensed life of a client connection in milliseconds; 0 is no limit recorded.
	 */
	public long getConnectionLife()
	{
		return 0;
	}
}
