/*
 * Checked exception used inside the proxy server. ProxyServer turns its message into a
 * RemoteException before it reaches RMI callers.
 */
package app.server2;

/**
 * A simple little exception. Usually thrown if exceptions have been caught on the server.
 */
public class ProxyException extends Exception {

    public ProxyException() {
        super();
    }

    public ProxyException(String message) {
        super(message);
    }
}
