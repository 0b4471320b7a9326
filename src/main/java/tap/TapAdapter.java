/*
 * Wraps a Windows connection name and can switch that connection on or off with netsh.
 */
package tap;

import shell.CommandRunner;

/**
 * The Windows network connection of the VPN's TAP device, known by its connection name.
 */
public class TapAdapter {
	private String name;

	public TapAdapter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Switches the connection on (or off), so that a connection Windows has disabled comes back;
	 * netsh runs in the background.
	 */
	public void refresh(boolean enabled) {
		// The array form passes "name=" plus the name as one argument, so a name with spaces stays
		// whole; the call returns without waiting for netsh.
		CommandRunner.run(new String[] { "netsh", "interface", "set", "interface", "name=" + name,
				"admin=" + (enabled ? "enabled" : "disabled") });
	}
}
