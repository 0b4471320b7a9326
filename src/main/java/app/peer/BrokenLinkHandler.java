/*
 * Reacts to a failed client connection by finding the matching peer and, for a TCP peer that is
 * not local, removing it everywhere and logging the cause.
 */
package app.peer;

import com.elviro.vpn.common.type.PeerInfo;

import app.logging.LogConfig;
import app.net3.ClientConnection;
import app.net3.LinkErrorListener;

import org.apache.log4j.Logger;

public class BrokenLinkHandler implements LinkErrorListener {

	private static Logger log = LogConfig.getLogger(BrokenLinkHandler.class);

	public void handleLinkError(ClientConnection conn) {
		PeerInfo p = PeerInfo.findPeer(conn.getPort(), conn.getAddress(), true); // 根据 ip 端口 协议查找

		// UDP peers, local peers and connections with no known peer are left untouched.
		if (p != null && !p.isUdp() && !p.isLocal()) {
			// remove peer information from every where
			PeerInfo.removePeer(p);

			Throwable t = conn.getError();
			if (t != null) {
				log.warn("Peer \"" + p.getDisplayName()
						+ "\" tcp link is broken. So release resource of this peer.");

				if (log.isDebugEnabled()) {
					log.debug(t, t);
				}
			}
		}
	}

}
