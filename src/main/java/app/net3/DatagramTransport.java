/*
 * Common contract for packet transports that lets wrappers such as the AES and secure sockets
 * stack on any inner transport by forwarding these five calls. An implementation may replace a
 * packet's buffer, offset and length.
 */
package app.net3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public interface DatagramTransport {

    /**
     * This method reads a data packet from a data source.
     */
    void receive(DatagramPacket p) throws IOException;

    /**
     * This method writes a data packet to a data source.
     */
    void send(DatagramPacket p) throws IOException;

    /**
     * This method closes an open connection.
     */
    void close();

    /**
     * This method obtains the local port to the socket connection.
     */
    int getLocalPort();

    /**
     * This method connects the transport to a remote address and port.
     */
    void connect(InetAddress address, int port) throws IOException;

} // DatagramTransport
