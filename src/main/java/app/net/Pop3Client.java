/*
 * Acts as a POP3 proxy. It greets the client itself, then waits for a USER line of the form "USER
 * name<delimiter>host" and connects to that host. If the line has no delimiter, it connects to
 * noProxyHost instead. The USER line is never forwarded as received. awaitingOk is set before
 * connecting, so the first server data that begins with "+OK" is swallowed and the stored text
 * before the delimiter is sent in its place. Every other client line is passed to the server, or
 * refused with -ERR while no server socket exists.
 */
package app.net;

import app.util.IntParser;
import app.net3.TunnelException;
import app.server.ConfigException;

import java.io.IOException;
import java.util.Hashtable;

public class Pop3Client extends ProxyConnection {

    // e.g. "username@servername" (defaults to "@");
    private char delimiterChar = '@';
    /**
     * Set in handleUserLine before connectTo and cleared by the next flushBuffer call that has
     * server data, so only that first reply is inspected.
     */
    private boolean awaitingOk = false;
    /**
     * Holds the part of the USER line before the delimiter, including the "USER " prefix, not a
     * host name.
     */
    private String hostName = "";

    /**
     * Load settings configuration.
     *
     * @throws ConfigException thrown if an error occurs loading the
     * configuration.
     */
    @Override
    public void loadConfig() throws ConfigException {
        // Assigned before the superclass load runs, so anything that call assigns to remotePort
        // takes precedence over 110.
        super.remotePort = 110;
        super.loadConfig();
        // Falls back to the current delimiter, '@' unless changed, when the setting is absent.
        delimiterChar = getStringConfig("DelimiterCharacter", "" + delimiterChar).charAt(0);
    }

    /**
     * Register configuration settings.
     */
    @Override
    public void registerSettings() {
        super.registerSettings();
        setConfig("DelimiterCharacter", "" + delimiterChar);
    }

    /**
     * Load configuration settings.
     *
     * @param descs the configuration descriptions.
     */
    @Override
    public void readHashtable(Hashtable descs) {
        super.readHashtable(descs);
        // Reads the key "Delimiter" from the table, keeping the current character when it is
        // missing.
        delimiterChar = getString(descs, "Delimiter", "" + delimiterChar).charAt(0);
    }

    @Override
    protected void onConnected() throws IOException {
        // The greeting is sent under the same lock as the superclass setup, so no other
        // synchronized method on this object runs between the two.
        synchronized (this) {

            super.onConnected();
            sendGreeting();
        }
    }

    private void sendGreeting() throws IOException {
        sendText("+OK " + getName() + " POP3 service" + "\r\n");
    }

    @Override
    public void handleRequest() throws TunnelException {
        if (super.inputLength <= 0) {
            return;
        }
        super.handleRequest();
        // Compares the first four bytes, ignoring case, so "user name@host\r\n" and "USER
        // name@host\r\n" both take the USER path.
        String cmd = new String(super.inputBuffer, 0, 4);
        if ("USER".equalsIgnoreCase(cmd)) {
            handleUserLine();
            // Clearing inputLength keeps the intercepted USER line from being written to the
            // server later.
            super.inputLength = 0;
            return;
        }
        try {
            // socket stays null until a USER line has led to a connection, so earlier commands are
            // answered with -ERR and discarded.
            if (socket != null) {
                write(super.inputBuffer, super.inputLength);
                super.inputLength = 0;
            } else {
                sendText("-ERR Host is not specified\r\n");
                super.inputLength = 0;
            }
        } catch (IOException e) {
            logger.error(getName() + ": " + e.getMessage());
            close();
        }
    }

    @Override
    public void flushBuffer() throws TunnelException {
        if (clientSocket == null) {
            return;
        }
        if (super.bufferLength <= 0) {
            return;
        }
        super.flushBuffer();

        try {
            boolean forward = true;
            // Only the first server data after a USER connect is checked. A reply such as "+OK
            // ready" is dropped and "USER name\r\n" is sent instead, because the client already
            // got the local greeting. A reply not starting with "+OK" is forwarded unchanged.
            if (awaitingOk) {
                awaitingOk = false;
                String rval = new String(buffer, 0, 3);
                if ("+OK".equals(rval)) {
                    sendString(hostName + "\r\n");
                    bufferLength = 0;
                    forward = false;
                }
            }
            if (forward) {
                tryWrite(buffer, super.bufferLength);
                bufferLength = 0;
            }
        } catch (IOException e) {
            logger.error(getName() + ": " + e.getMessage());
            close();
        }
    }

    private void handleUserLine() {
        // Reset the current connection
        closeAll();

        // Extract the proxy host from the USER line (user@host)
        // If no proxy specified use noProxyHost
        String line = IntParser.truncateAt(new String(super.inputBuffer, 0, super.inputLength), "\r\n");
        int idx = line.indexOf(delimiterChar);

        if (idx != -1) {
            // Server specifed
            super.remoteHost = line.substring(idx + 1, line.length());
            hostName = line.substring(0, idx);
        } else {
            // Reserved for just passing the USER to the pop3 server.
            hostName = line;
            // Without a delimiter, the whole line is replayed later, and the fixed no-proxy host
            // and port are used.
            super.remoteHost = noProxyHost;
            super.remotePort = noProxyPort;
        }
        try {
            // This exception is caught by the outer handler below, which logs it and closes the
            // connection without connecting.
            if (super.remoteHost == null || super.remoteHost.equals("") || super.remotePort == 0) {
                throw new TunnelException("Do not know remote host and port number");
            }

            // Set before connecting: the server's greeting may arrive as soon as the link is up
            awaitingOk = true;
            // Connect to the remote host
            try {
                connectTo(super.remoteHost, super.remotePort);
            } catch (IOException e) {
                logger.error(getName() + ": Socket Connection failure: " + e.getMessage());
                close();
            }
        } catch (Exception e) {
            logger.error(getName() + ": " + e.getMessage());
            close();
        }
    }
}
