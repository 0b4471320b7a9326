/*
 * Maps a NAT type number to its display name, falling back to "Unknown" outside 0 to 4.
 */
package nat;

/**
 * Names a peer's NAT type, the number its client reports as "nattype" (held in
 * PeerInfo.localPort; L2TP peers get 4).
 */
public class PortLabel {

	private static final String[] NAMES = { "Unknown", "Full Cone", "Restricted Cone",
			"Port Restricted Cone", "Symmetric" };

	public static String format(int natType) {
		// Example: 4 gives "Symmetric", while -1 or 7 give "Unknown", the same as 0.
		if (natType < 0 || natType >= NAMES.length) {
			return NAMES[0];
		}
		return NAMES[natType];
	}
}
