package app.net3;

/**
 * A transport that keeps each packet sent, per peer, until the peer acknowledges it, so a sender
 * must not reuse the packet's buffer (SecureDatagramSocket copies it).
 */
public interface ReliableDatagramTransport extends DatagramTransport {
}
