/*
 * Starts the macOS client and makes sure it ends up running with administrator rights. launch
 * refuses to run from the mounted disk image, starts a background permission repair, then checks
 * the admin privilege. With it, the tunnel controller and TAP kernel extension are set up in this
 * process. Without it, the user may be warned, a launch-loop guard is checked, authorization is
 * requested, file ownership and the setuid bit are fixed by applyPermissions, a privileged copy is
 * started and this process exits. The config keys fixedPermission and xLaunchTime carry state
 * between these successive launches.
 */
package app.launcher;

import app.logging.LogConfig;
import app.singleinstance.SingleInstanceGuard;
import app.tunnel.TunnelController;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.gui.VpnMainFrame;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;
import glguerin.authkit.imp.macosx.MacOSXAuthorization;

import i18n.Messages;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class PrivilegedLauncher {

	private static Logger log = LogConfig.getLogger(PrivilegedLauncher.class);
	private static PasswordEncryptor cipher = PasswordEncryptor.getInstance();

	public static void launch() {
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("authkit.imp", "glguerin.authkit.imp.macosx.MacOSXAuthorization");
		String workingDir = System.getProperty("user.dir");
		// A working directory under the disk image volume means the app was opened without being
		// copied to Applications.
		if (workingDir != null && workingDir.startsWith("/Volumes/VPN-X")) {
			JOptionPane.showMessageDialog(null, "Please install VPN-X before use it.\nJust drag VPN-X to Applications folder", "Please install VPN-X first", JOptionPane.WARNING_MESSAGE);
			System.exit(0);
		}
		// repair disk permissions when /tmp is missing
		startDiskRepair();

		Authorization authorization = new MacOSXAuthorization();
		Privilege privilege = new Privilege("system.privilege.admin");

		// Asks the authkit backend named in authkit.imp whether the admin right is already held,
		// without prompting.
		if (authorization.isAvailable(privilege)) { // admin, enough to do
			// everything.
			log.info("You are super user.");
			if (OsDetector.isMac()) {
				TunnelController.init();
				// Server mode is the inverse of the stored client-mode setting; the short sleeps
				// give the controller and the kext time to settle.
				TunnelController.setServerMode(!ClientSettings.getInstance().isClientMode());
				CommonUtils.sleep(100);
			}

			loadKext();

			CommonUtils.sleep(200);

		} else { // below the privileged level
			log.warn("You are restricted user.");
			// relaunch with administrator rights
			String privilegedCommand = cipher.decrypt("");
			String privilegedArgument = cipher.decrypt("");
			privilegedCommand = workingDir + privilegedCommand;
			privilegedArgument = workingDir + privilegedArgument;
			String[] args = new String[] { privilegedCommand, privilegedArgument };

			// The single-instance server is closed and the helper process started before any
			// dialog, so they happen even if the user then cancels.
			SingleInstanceGuard.closeServer();
			openProxy();

			// Cancelling the first dialog quits; after OK, answering No to the second stores false
			// so the warning is skipped on later launches.
			if (ConfigManager.getBoolean("showSuperuserWarning", false)) {
				int retValue = JOptionPane.showConfirmDialog(VpnMainFrame.instance, Messages.lookup("vpn", "needSuperuserWarning"), Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION);
				if (retValue != JOptionPane.OK_OPTION) {
					System.exit(0);
				} else {
					retValue = JOptionPane.showConfirmDialog(VpnMainFrame.instance, Messages.lookup("vpn", "showSuperuserWarning"), Messages.lookup("message"), JOptionPane.YES_NO_OPTION);
					// answering "no" turns the warning off
					if (retValue == JOptionPane.NO_OPTION) {
						ConfigManager.setValue("showSuperuserWarning", "false");
					}
				}
			}

			// Guards against relaunch loops: fixedPermission is set just before a privileged
			// relaunch, so a new unprivileged start within 5 s of the recorded time resets it and
			// quits. For example, a stored 1000000 and a current 1003000 give 3000 and stop; an
			// unparsable value leaves 0, so the interval is huge and the launch continues.
			if (ConfigManager.getBoolean("fixedPermission", false)) {
				String previousLaunchTimeString = ConfigManager.getValueOrDefault("xLaunchTime", "0");
				long previousLaunchTime = 0;
				try {
					previousLaunchTime = Long.parseLong(previousLaunchTimeString);
				} catch (NumberFormatException ex) {
					log.error("Did you modify the configuration file by hand." + "Your previousLaunchTimeString is wrong." + "Please contact Acme Labs.");
				}
				long currentTime = System.currentTimeMillis();
				long interval = currentTime - previousLaunchTime;
				if (interval < 5000 && interval > -5000) { // dead lock
					ConfigManager.setValue("xLaunchTime", String.valueOf(System.currentTimeMillis()));
					ConfigManager.setBoolean("fixedPermission", false);
					log.error("Launch dead lock, reset permission," + "please restart the server by hand. Interval time:" + interval);
					System.exit(0);
				}
			}
			// Any failure, including a refused prompt, is only logged, and the process exits
			// either way so only the relaunched copy keeps running.
			try {
				authorization.authorize(privilege, true); // Will prompt user to authorize
				applyPermissions(authorization);
				authorization.execPrivileged(args);
				ConfigManager.setValue("xLaunchTime", String.valueOf(System.currentTimeMillis()));
			} catch (Throwable ex) {
				log.warn(ex, ex);
			}
			System.exit(0);
		}
	}

	/**
	 * Runs four privileged commands in order: ownership of the driver folder, one stored command,
	 * ownership of the app stub, then mode 4555 on it, which adds the setuid bit. fixedPermission
	 * is then set for the loop guard in launch.
	 */
	private static void applyPermissions(Authorization authorization) {
		String workingDir = System.getProperty("user.dir");
		String[] chmxKext = {
		"/usr/sbin/chown", "-R", "root:wheel", workingDir + "/macosx_driver" };
		String[] cipheredCommand = {
		cipher.decrypt(""), cipher.decrypt(""), workingDir + cipher.decrypt("") };

		String[] chmxStubExec = {
		"/usr/sbin/chown", "-R", "root:wheel", workingDir + "/../../MacOS/JavaApplicationStub" };
		String[] chmxStubSuid = {
		"/bin/chmod", "4555", workingDir + "/../../MacOS/JavaApplicationStub" };

		authorization.execPrivileged(chmxKext);
		authorization.execPrivileged(cipheredCommand);
		authorization.execPrivileged(chmxStubExec);
		authorization.execPrivileged(chmxStubSuid);

		ConfigManager.setBoolean("fixedPermission", true);
	}

	/**
	 * The check and diskutil run on their own thread, so launch does not wait for them.
	 */
	private static void startDiskRepair() {
		Thread repairerThread = new Thread() {
			public void run() {
				File diskRepaired = new File("/tmp");
				if (!diskRepaired.exists()) {
					try {
						Runtime.getRuntime().exec("diskutil repairpermissions /");
					} catch (IOException ex) {
						log.error(ex, ex);
					}
				}
			}
		};
		repairerThread.start();
	}

	/**
	 * Starts a separate JVM with a classpath relative to the working directory; its output is not
	 * read.
	 */
	private static void openProxy() {
		String earliestCmd = "java -cp lib/vpnx.jar:lib/log4j.jar com.elviro.common.ui.viewer.OpenProxy";
		try {
			Runtime.getRuntime().exec(earliestCmd);
		} catch (IOException ex) {
			log.error(ex, ex);
		}
	}

	/**
	 * Picks the driver folder by OS version: common before 10.6, 1009 from 10.9, SL for versions
	 * in between. Each branch changes ownership and mode, then runs kextload, with paths relative
	 * to the working directory. exec does not wait for the commands, so the 100 ms sleeps stand in
	 * for ordering.
	 */
	private static void loadKext() {
		try {
			if (OsDetector.isMac()) {
				if (!OsDetector.isMacOs106OrNewer()) {
					File tapFolder = new File("macosx_driver/common/tap.kext");
					if (tapFolder.exists()) {
						Runtime.getRuntime().exec("chown -R root:wheel macosx_driver");
						CommonUtils.sleep(100);
						Runtime.getRuntime().exec("chmod -R 755 macosx_driver/common");
						CommonUtils.sleep(100);
						Runtime.getRuntime().exec("kextload macosx_driver/common/tap.kext");
					}
				} else if (OsDetector.isMacOsAtLeast("10.9")) {
					File tapFolder = new File("macosx_driver/1009/tap.kext");
					if (tapFolder.exists()) {
						Runtime.getRuntime().exec("chown -R root:wheel macosx_driver");
						CommonUtils.sleep(100);
						Runtime.getRuntime().exec("chmod -R 755 macosx_driver/1009");
						CommonUtils.sleep(100);
						Runtime.getRuntime().exec("kextload macosx_driver/1009/tap.kext");
					}
				} else {
					File tapFolder = new File("macosx_driver/SL/tap.kext");
					if (tapFolder.exists()) {
						Runtime.getRuntime().exec("chown -R root:wheel macosx_driver");
						CommonUtils.sleep(100);
						Runtime.getRuntime().exec("chmod -R 755 macosx_driver/SL");
						CommonUtils.sleep(100);
						Runtime.getRuntime().exec("kextload macosx_driver/SL/tap.kext");
					}
				}
			}
		} catch (IOException ex) {
			log.error(ex, ex);
		}
	}
}
