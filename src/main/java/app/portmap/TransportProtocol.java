/*
 * Names the two transport protocols a mapping can use; each label equals the constant's name.
 */
package app.portmap;

import java.io.Serializable;

/**
 * UDP or TCP.
 *
 */
public enum TransportProtocol implements Serializable{
	TCP("TCP"), UDP("UDP");

	private final String label;

	public static TransportProtocol[] all() {
		return values().clone();
	}

	TransportProtocol(String label) {
		this.label = label;
	}

	/**
	 * Matches case-insensitively, so "tcp" gives TCP. Null or any other text throws
	 * IllegalArgumentException.
	 */
	public static TransportProtocol fromName(final String nameP) {
		if (nameP != null && nameP.equalsIgnoreCase("TCP")) {
			return TCP;
		} else if (nameP != null && nameP.equalsIgnoreCase("UDP")) {
			return UDP;
		} else {
			throw new IllegalArgumentException("Invalid protocol name '"
					+ nameP + "'");
		}
	}

	public String getLabel() {
		return label;
	}


}
