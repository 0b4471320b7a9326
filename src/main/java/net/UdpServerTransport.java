package net;

import app.net3.DatagramTransport;

/**
 * A transport that the server keeps for one peer and shares with no other: releasing the peer
 * points it back at the peer's address (PeerInfo.cleanupResources).
 */
public interface UdpServerTransport extends DatagramTransport {
}
