/*
 * Two static steps that keep no state. init makes sure the TunTap singleton is created, and
 * setServerMode turns on IPv4 forwarding through sysctl.
 */
package app.tunnel;

import com.elviro.vpn.common.TunTap;

import shell.CommandRunner;

/**
 * The macOS tunnel set-up that PrivilegedLauncher runs while the program has administrator
 * rights: the tunnel library is loaded, and a server forwards IP packets between the tunnel and
 * its networks.
 */
public class TunnelController {

	public static void init() {
		TunTap.getInstance();
	}

	public static void setServerMode(boolean serverMode) {
		// Passing false leaves forwarding as it is. Nothing here turns it off.
		if (serverMode) {
			CommandRunner.run("sysctl -w net.inet.ip.forwarding=1", false);
		}
	}
}
