package app.net3;

/**
 * A transport that carries datagrams over one TCP session per peer and hands each packet sent to
 * another thread, so a sender must not reuse the packet's buffer (SecureDatagramSocket copies it).
 */
public interface SessionTransport extends DatagramTransport {
}
