/*
 * Copies a frame into a larger buffer behind HEADER_ROOM bytes of free space, then chooses the
 * route from the local peer's state.
 */
package packet;

import app.net3.UdpSender;

import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.type.PeerInfo;

/**
 * Sends an Ethernet broadcast frame of the local device into the VPN, the way the broadcasts
 * read from the TAP device go: a client to its server (to every peer while the server is down),
 * a server to every peer.
 */
public class PacketSender {
	/** Room before the frame, as in the TAP reader's buffer. */
	private static final int HEADER_ROOM = 50;
	private static PacketSender instance = new PacketSender();

	public static PacketSender getInstance() {
		return instance;
	}

	public void send(byte[] frame) {
		byte[] buffer = new byte[HEADER_ROOM + frame.length];
		// Example: a 60-byte frame makes a 110-byte buffer with the frame at offsets 50 to 109.
		System.arraycopy(frame, 0, buffer, HEADER_ROOM, frame.length);
		PeerInfo local = PeerInfo.getLocalInfo();
		// A client that is not ready sends only to its gateway address, using its own timeout and
		// connection. Every other case, servers included, goes through sendBroadcast.
		if (local.isClient() && !local.isReady()) {
			UdpSender.send(buffer, HEADER_ROOM, frame.length, local.getGatewayAddress(), local.getTimeout(),
					local.getConnection());
		} else {
			MessageSender.sendBroadcast(buffer, HEADER_ROOM, frame.length, null);
		}
	}
}
