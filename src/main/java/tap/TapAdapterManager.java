/*
 * Returns a TapAdapter for the VPN device's current connection name, reusing the last one while
 * the name is unchanged.
 */
package tap;

import com.elviro.vpn.common.TunTap;

/**
 * Finds the TAP adapter of the open VPN device: none until the device has been opened.
 */
public class TapAdapterManager {
	private static TapAdapter adapter = null;

	public static synchronized TapAdapter getAdapter() {
		String name = TunTap.getInstance().getConnectionName();
		if (name == null || name.length() == 0) {
			return null;
		}
		// A new adapter object is made only when the connection name changes.
		if (adapter == null || !adapter.getName().equals(name)) {
			adapter = new TapAdapter(name);
		}
		return adapter;
	}
}
