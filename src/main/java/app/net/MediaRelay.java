/*
 * Moves the datagrams of one stream in both directions on a single thread. All three setters must
 * be called before start. run then alternates a server-to-client step and a client-to-server step
 * until close clears running.
 */
package app.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Relays the UDP packets of one RTSP media stream (RTP, RTCP or RDT): what the server sends to the
 * server-side socket goes to the client from the client-side socket, and the client's packets go
 * back to the server. Both sockets need a short SO_TIMEOUT, as RtspSession gives them.
 */
public class MediaRelay extends Thread {

    private DatagramSocket clientSocket;
    private DatagramSocket serverSocket;
    private InetSocketAddress client;
    private InetSocketAddress server;
    private volatile boolean running = true;

    public void setClientSocket(DatagramSocket socket) {
        clientSocket = socket;
    }

    public void setServerSocket(DatagramSocket socket) {
        serverSocket = socket;
    }

    public void setEndpoints(String clientHost, int clientPort, String serverHost, int serverPort) {
        // The host names are resolved here, once, when the endpoints are set, not per packet.
        client = new InetSocketAddress(clientHost, clientPort);
        server = new InetSocketAddress(serverHost, serverPort);
    }

    /** The port the client sends to and receives from. */
    public int getLocalPort() {
        return clientSocket.getLocalPort();
    }

    @Override
    public void run() {
        // One buffer serves both directions, because the two relay steps never overlap.
        byte[] data = new byte[65536];
        while (running) {
            // Without a socket timeout, a silent side would block here and stall the other
            // direction.
            relay(serverSocket, clientSocket, client, data);
            relay(clientSocket, serverSocket, server, data);
        }
    }

    private void relay(DatagramSocket from, DatagramSocket to, InetSocketAddress target, byte[] data) {
        DatagramPacket packet = new DatagramPacket(data, data.length);
        try {
            from.receive(packet);
            to.send(new DatagramPacket(data, packet.getLength(), target));
        } catch (SocketTimeoutException e) {
            // nothing arrived
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        // running is volatile so run sees the change, and closing the sockets wakes a receive that
        // is still waiting.
        running = false;
        clientSocket.close();
        serverSocket.close();
    }
}
