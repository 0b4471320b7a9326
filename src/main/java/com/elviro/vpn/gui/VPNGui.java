/*
 * Starts the program in a fixed order. configure sets up logging and picks the mode from the
 * arguments, then the single-instance guard ends a second copy. After that the look, icons, tray
 * and main frame are set up and the service wrapper and monitors start. Last comes the client
 * login or, on the server, the VPN itself. Every step that uses the logger or the mode must come
 * after configure, because logger stays null until then.
 */
package com.elviro.vpn.gui;

import app.launcher.PrivilegedLauncher;
import app.logging.LogConfig;
import app.singleinstance.SingleInstanceGuard;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.VPNMonitor;
import com.elviro.vpn.common.VpnController;

import i18n.Messages;

import java.awt.Point;
import java.security.Security;
import java.util.Locale;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

import tray.TrayManager;

/**
 * The VPN program with its window: the client, or with the argument "server" the server. A
 * second start hands "show vpnx" to the running program, which brings its window forward, and
 * ends. The client then logs in (the login dialog, or at once with autoLogin); the server starts
 * the VPN at once.
 */
public class VPNGui {
	private static Logger logger = null;

	/**
	 * Starts the VPN with the settings in place; the login dialog calls it for every login.
	 */
	public static void init() {
		VpnController.getInstance().startVpn();
	}

	/**
	 * Logging, then the mode, the listeners and the client routes: the icons and views read them
	 * when they are built.
	 */
	static void configure(String[] args) {
		LogConfig.setConfigFile("logconfig_client.properties");
		logger = LogConfig.getLogger(VPNGui.class);
		// do not cache resolved addresses
		Security.setProperty("networkaddress.cache.ttl", "0");
		// Only a first argument equal to "server", in any letter case, picks server mode (0);
		// anything else, including no arguments, gives client mode (1).
		boolean server = args.length > 0 && args[0].equalsIgnoreCase("server");
		ClientSettings.getInstance().setMode(server ? 0 : 1);
		// The server settings show, and Apply writes back, the listeners and routes of the settings file.
		ClientSettings.getInstance().loadListeners(ConfigManager.getProperties());
		ClientSettings.initClientRoutes();
	}

	private static void configureLookAndFeel() {
		// Other systems keep the default look and font size.
		if (OsDetector.isWindows() || OsDetector.isMac()) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				logger.error(e, e);
			}
			// The TW and HK locales get font size 13, and every other locale gets 12.
			if (!Locale.getDefault().getCountry().equals("TW") && !Locale.getDefault().getCountry().equals("HK"))
				CommonUtils.setDefaultFontSize(12);
			else
				CommonUtils.setDefaultFontSize(13);
		}
	}

	public static void main(String[] args) {
		configure(args);
		// start returns false when another copy is already running, and this copy then exits.
		if (!SingleInstanceGuard.start("show vpnx")) {
			logger.info("The program is running already: its window comes forward.");
			System.exit(0);
		}
		if (OsDetector.isMac()) {
			PrivilegedLauncher.launch();
		}
		configureLookAndFeel();
		ButtonIcons.loadDefaultIcons();
		String tag = Messages.lookup("about", "productName") + " " + Messages.lookup("about", "versionNumber");
		if (!ClientSettings.getInstance().isClientMode()) {
			tag = tag + " " + Messages.lookup("server");
		}
		// The frame attaches to the tray only if it exists when the frame is built.
		if (OsDetector.isWindows()) {
			TrayManager.init(ButtonIcons.getIcon("logo").getImage(), tag);
		}
		VpnMainFrame frame = new VpnMainFrame();
		// The frame becomes the guard's listener, so a later second start reaches it.
		SingleInstanceGuard.setListener(frame);
		frame.setTag(tag);
		frame.setTitle(tag);
		// Restores the stored window position, which defaults to 0,0.
		CommonUtils.setWindowLocation(frame, new Point(ConfigManager.getInt("gui_frame_location_x", 0),
				ConfigManager.getInt("gui_frame_location_y", 0)));
		frame.setVisible(true);

		// Outside the service wrapper the JVM's shutdown hook would call stop, whose exit waits
		// for the hook itself.
		if (System.getProperty("wrapper.key") == null) {
			System.setProperty("wrapper.disable_shutdown_hook", "TRUE");
		}
		// Runs after the property above is set, so the wrapper starts with it in place.
		WrapperManager.start(frame, args);
		VPNMonitor.runVPNXMonitorInNewProcess();
		VPNMonitor.startHeartBeat();
		HeartbeatTimer.getInstance().start();

		// With autoLogin set, the dialog logs in without being shown; either way the login ends in
		// init.
		if (ClientSettings.getInstance().isClientMode()) {
			LoginDialog loginDialog = LoginDialog.getInstance(frame);
			if (ConfigManager.getBoolean("autoLogin", false))
				loginDialog.login();
			else
				loginDialog.setVisible(true);
		} else {
			// The server has no login and starts the VPN straight away.
			init();
		}
	}
}
