/*
 * Holds one TCP client session: the socket, data streams wrapped around it, the remote address and
 * port captured at construction, and a slot for the last error. Writers put data on the output
 * stream and call markFlushPending, and a later flushIfPending pushes buffered bytes to the socket
 * once per batch. The static buffered switch is read only in the constructor, so it affects only
 * connections created afterwards.
 */
package app.net3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class stores the connection parameters for a session: the socket,
 * its data streams, the remote port and address, and the last error.
 */
public class ClientConnection {

    private boolean flushPending = false;
    private Socket socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private int port = 0;
    private InetAddress address;
    private Throwable error;
    public static boolean buffered = true;

    public ClientConnection(Socket socket) throws IOException {
        this.socket = socket;
        // Port and address are copied once; setPort and setAddress change only these copies, never
        // the socket's real peer.
        this.port = socket.getPort();
        this.address = socket.getInetAddress();
        if (buffered) {
            // buffered output for better performance
            output = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
            // buffered input for better performance
            input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
        } else {
            // Without a buffer each write goes directly to the socket stream, so flushIfPending
            // has little left to push.
            output = new DataOutputStream(this.socket.getOutputStream());
            input = new DataInputStream(this.socket.getInputStream());
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int p) {
        port = p;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress addr) {
        address = addr;
    }

    public DataInputStream getInput() {
        return input;
    }

    public DataOutputStream getOutput() {
        return output;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        // The streams stay bound to the socket given to the constructor; only toString and
        // getSocket see the replacement.
        this.socket = socket;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    // Marks the output as needing a flush; see flushIfPending()
    public void markFlushPending() {
        flushPending = true;
    }

    /**
     * Flushes only if markFlushPending was called since the last flush. If flush throws, the flag
     * stays set, so a later call tries again.
     */
    public void flushIfPending() throws IOException {
        if (flushPending) {
            output.flush();
            flushPending = false;
        }
    }

    @Override
    public String toString() {
        if (socket != null) {
            return ("remote:" + this.socket.getRemoteSocketAddress() + " local:" + this.socket.getLocalSocketAddress());
        }
        return "The socket is null";
    }

} // class
