/*
 * Keeps a ConcurrentHashMap from a MAC address in NetUtils.toHexString form to its recorded
 * original address; removeMac drops one entry.
 */
package nat;

import app.net3.NetUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The original (pre-NAT) addresses recorded per peer MAC address; a peer's entry goes when the
 * peer is released.
 */
public class NatOaPayload {
	private static NatOaPayload instance = new NatOaPayload();

	private Map<String, String> originalAddresses = new ConcurrentHashMap<String, String>();

	public static NatOaPayload instance() {
		return instance;
	}

	public void removeMac(byte[] mac) {
		// A null MAC is ignored; otherwise the key is built the same way as when the entry was
		// stored, or nothing is removed.
		if (mac != null) {
			originalAddresses.remove(NetUtils.toHexString(mac));
		}
	}
}
