/*
 * UdpSimulatorLegacy calls it from a reader or sending thread for each dropped connection.
 */
package app.net3;

/**
 * Told when the TCP connection of a tunnel session breaks.
 */
public interface LinkErrorListener {
	void handleLinkError(ClientConnection conn);
}
