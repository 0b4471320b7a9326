/*
 * Manages the PPTP service through the system remote-access property list and the vpnd process.
 * The single instance loads that list when it is first created. A missing file gets defaults and
 * is saved; an existing one has its active-server list checked and the PPTP settings loaded. start
 * writes the CHAP secrets file from the user repository, sets the session limit from the licence,
 * saves, and launches vpnd. stop kills vpnd, and the running flag keeps either call from
 * repeating.
 */
package vpn.pptp;

import app.logging.LogConfig;

import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserRepository;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import features.FeatureFlags;
import shell.CommandRunner;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.log4j.Logger;

@SuppressWarnings("all")
public class PptpServerManager {
	private static PptpServerManager instance = null;
	private static Logger logger = LogConfig.getLogger(PptpServerManager.class);
	public static final String RAS_PLIST_PATH = "/Library/Preferences/SystemConfiguration/com.apple.RemoteAccessServers.plist";
	public static final String CHAP_SECRETS_PATH = "/private/etc/ppp/chap-secrets";
	public static final String SERVICE_ID = "com.apple.ppp.pptp";
	private boolean running = false;
	
	private List<String> activeServers = new ArrayList<String>();
	private List<String> reservedServers = new ArrayList<String>();
	private PptpConfig serverConfig = null;
	private XMLPropertyListConfiguration plistConfig = null;
	
	/**
	 * Created lazily under the class lock; the constructor loads the configuration.
	 */
	public static synchronized PptpServerManager getInstance() {
		if (instance == null) {
			instance = new PptpServerManager();
		}
		return instance;
	}
	
	private PptpServerManager() {
		loadConfig();
	}
	
	public PptpConfig getServerConfig() {
		return serverConfig;
	}
	 
	public void setEnabled(boolean enabled) {
		if (enabled) {
			if (! activeServers.contains(SERVICE_ID)) {
				activeServers.add(SERVICE_ID);
			}
		}
		else {
			if (activeServers.contains(SERVICE_ID)) {
				activeServers.remove(SERVICE_ID);
			}
		}
		// The whole list is written back and saved at once; the contains checks keep the id from
		// appearing twice.
		plistConfig.setProperty("ActiveServers", activeServers);
		saveConfig();
	}
	
	
	public void writeChapSecrets() {
		List<User> users = UserRepository.getAllUsers();
		File chapSecretsFile = new File(CHAP_SECRETS_PATH);
		try {
			FileWriter fileWriter = new FileWriter(chapSecretsFile);
			for (User user : users) {
				String password = user.getPassword();
				// Passwords with the "ENC:" prefix are decrypted because each line of this file
				// carries the secret itself; other passwords are written exactly as stored.
				if (password.startsWith("ENC:")) {
					String encrypted = password.substring(4);
					password = PasswordEncryptor.getInstance().decrypt(encrypted);
				}
				// Each line has the form "name * secret ip" and ends in CRLF; the file is
				// rewritten from scratch on every call.
				fileWriter.write(user.getUsername() + " * " + password + " " + user.getIp() + "\r\n");
			}
			
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			logger.error(e, e);
		}
	}
	
	
	
	private void loadConfig() {
		File vpnConfigFile = new File(RAS_PLIST_PATH);
		try {
			plistConfig = new XMLPropertyListConfiguration(vpnConfigFile);
			// With delimiter parsing off, string values that contain commas are kept whole instead
			// of being split into lists.
			plistConfig.setDelimiterParsingDisabled(true);
			
			// The settings object is built before the existence check because both branches use
			// it.
			serverConfig = new PptpConfig(plistConfig);
			if (! vpnConfigFile.exists()) {
				resetToDefaults();
				saveConfig();
			} else {
				logger.info("VPN configuration file exists.");
				loadActiveServers();
			}
		} catch (ConfigurationException e) {
			logger.error(e, e);
		}
	}
	
	/**
	 * If the ActiveServers list is absent, it resets (which adds the id), saves and reads again, so the
	 * second pass ends the recursion.
	 */
	public void loadActiveServers() {
		activeServers = plistConfig.getList("ActiveServers");
		// getList returns an empty list when the key is missing, so the reset branch runs only
		// when ActiveServers is absent.
		if (activeServers.contains(SERVICE_ID) || plistConfig.containsKey("ActiveServers")) {
			serverConfig.load();
		}
		else {
			resetToDefaults();
			saveConfig();
			loadActiveServers();
		}
	}
	
	public void resetToDefaults() {
		activeServers.clear();
		activeServers.add(SERVICE_ID);
		plistConfig.setProperty("ActiveServers", activeServers);
		serverConfig.resetDefaults();
		serverConfig.save();
	}
	
	public void saveConfig() {
		try {
			plistConfig.save();
		} catch (ConfigurationException e) {
			logger.error(e, e);
		}
	}
	
	public void start() {
		if (! running) {
			writeChapSecrets();
			// The session limit is the licensed concurrent user count minus one, so a licence for
			// 10 gives 9; it is saved before vpnd is launched.
			PptpServerManager.getInstance().getServerConfig().setMaximumSessions(FeatureFlags.getInstance().getLicenseInfo().getConcurrentUsers() - 1);
			PptpServerManager.getInstance().saveConfig();
			CommandRunner.run("/usr/sbin/vpnd -n", true, true);
		
			running = true;
			logger.info("Start PPTP VPN server");
		}
	}
	 
	public void stop() {
		if (running) {
			// This kills every process named vpnd, not only one started by this instance.
			CommandRunner.run("killall vpnd ",true,true);

			running = false;
			logger.info("Stop PPTP VPN server");
		}
	}
	
	
	public static void main(String[] args) {
		PptpServerManager.getInstance().loadConfig();
	}
}
