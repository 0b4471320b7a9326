package app.net;

import app.filter.BlackListFilter;
import app.filter.ConnectionMaskFilter;
import app.filter.RestrictedAccessFilter;
import app.filter.SslSocketDirector;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Vector;

import app.server.ConfigException;
import app.net3.TunnelException;

/**
 * FtpDataConnection class: accepts an FTP data connection and relays it to
 * the remote host.
 */

class FtpDataConnection extends ProxyConnection {
    ServerSocket serverSocket = null;

    /**
     * <p>Constructor for FtpDataConnection.</p>
     */
    public FtpDataConnection() {
        isServer = true;
    }

    /**
     * <p>setup.</p>
     *
     * @param localHost a {@link java.lang.String} object.
     * @param localPort a int.
     * @param remoteHost a {@link java.lang.String} object.
     * @param remotePort a int.
     * @param proxyType a {@link java.lang.String} object.
     * @param properties a {@link java.util.Properties} object.
     */
    public void setup(String localHost, int localPort, String remoteHost, int remotePort, String proxyType, Properties properties) {
        this.proxyName = "FTP Data Connection";
        this.proxyType = proxyType;
        this.properties = properties;
        this.localHost = localHost;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;

        this.denyFilter = new RestrictedAccessFilter();
        this.denyFilter.configure(proxyType, properties);
        this.hostFilter = new BlackListFilter();
        this.hostFilter.configure(proxyType, properties);

        isServer = true;

        // start() comes last, after the target, type, properties and filters are set.
        start();
    }

    /** {@inheritDoc} */
    @Override
    public int getTimeout() {
        // Returns the local port, not a timeout. closeProxySockets relies on this when it matches
        // servers against localPort.
        return localPort;
    }

    /** {@inheritDoc} */
    @Override
    public void configure(Properties properties, String name) throws ConfigException {
        // This connection is set up only through setup(). Both configuration entry points throw.
        throw new ConfigException("This method should not be called");
    }

    /** {@inheritDoc} */
    @Override
    public void loadConfig() throws ConfigException {
        throw new ConfigException("This method should not be called");
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // The order is register, accept the client, then connect out. close() runs on every path,
        // including an invalid target.
        register(this);

        if (hasValidTarget())
        {
            // This will accept ftp data connection to pass through proxy
            // client
            acceptClient();

            if (logger.isDebugEnabled())
            {
                logger.debug(getName() + ": ftp data session accept client requestion");
            }

            if (clientSocket != null && connectToTarget())
            {
                // Relay between the accepted client and the remote host.
                relayData();
            }
        }

        close();
    }

    /**
     * return true if there is a RemoteHost and a RemotePort, else false
     *
     * @return true if there is a Host and Port
     */
    public boolean hasValidTarget() {
        if (remoteHost == null)
        {
            logger.error(getName() + ": remote host is null");
            return false;
        }

        if (remoteHost.length() == 0)
        {
            logger.error(getName() + ": remote host is zero");
            return false;
        }

        // Only port 0 is rejected here. A negative port passes.
        if (remotePort == 0)
        {
            logger.error(getName() + ": remote port is 0");
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void closeServerSocket() {
        if (serverSocket != null)
        {
            try
            {
            	serverSocket.close();
            } catch (IOException e)
            {
                // Do Nothing!
            }
            serverSocket = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Vector createSockets(ConnectionMaskFilter filter) throws java.io.IOException, java.net.BindException {
        serverSocket = SslSocketDirector.createServerSocket(localPort, 0, getBindAddress(), isSecureToClient());
        
        // Port 0 lets the system pick a free port. It is written back so logs and port matching
        // use the real number.
        if (localPort == 0)
        {
            localPort = serverSocket.getLocalPort();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug(getName() + ": " + serverSocket.getInetAddress() + "/" + localPort);
        }
        // accept() then gives up after acceptTimeout with an InterruptedIOException, and
        // acceptClient treats that as a retry.
        serverSocket.setSoTimeout(acceptTimeout);
        
        // No filter list is built, so callers get null.
        return null;
    }

    /**
     * Used to accept FTP data connection
     */
    protected void acceptClient() {
    	isServer = true; //ftp server-mode
        try
        {
            openServerSocket();

        } catch (BindException e)
        {
            enabled = false;
            logger.error(getName() + ": the port " + localPort + " is useed", e);
            close();
            return;
        }catch (IOException e)
        {
            logger.error(e);
            close();
            return;
        }

        // Ready to accept the incoming connection
        while (clientSocket == null)
        {
            try
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(getName() + ": Ready to accept");
                }

                // The loop repeats until a client is accepted. Timeouts are ignored, and other
                // failures close the service and end the loop.
                clientSocket = serverSocket.accept();

                clientAddress = clientSocket.getInetAddress();
                clientPort = clientSocket.getPort();
            } catch (InterruptedIOException ie)
            {
            } catch (Exception e)
            {
                logger.error(e, e);
                close();
                return;
            }

            Thread.yield();
        }
    }

    /**
     * <p>connectToTarget.</p>
     *
     * @return a boolean.
     */
    protected boolean connectToTarget() {
        try
        {
            connectTo(remoteHost, remotePort);
            startRelay();
        } catch (IOException e)
        {
            logger.error(e, e);
            close();
            return false;
        } catch (TunnelException e)
        {
            close();
            return false;
        }

        return true;
    }

    /**
     * <p>relayData.</p>
     */
    protected void relayData() {
        // Relays until either the client or the remote socket is cleared.
        while (clientSocket != null && socket != null)
        {
            relayOnce();
            Thread.yield();
        }
    }

    // Overloading the base class method members:
    /** {@inheritDoc} */
    @Override
    public void handleRequest() throws TunnelException {
        if (outputStream == null)
        {
            return;
        }

        // Nothing pending means nothing to write.
        if (inputLength <= 0)
        {
            return;
        }

        super.handleRequest();

        try
        {
            // inputLength is cleared only after the write succeeds. A failed write closes the
            // session.
            write(inputBuffer, inputLength);
            inputLength = 0;
        } catch (IOException e)
        {
            logger.error(e, e);
            close();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void flushBuffer() throws TunnelException {
        // With no client channel or an empty buffer, it returns before super.flushBuffer() runs.
        if (channel == null)
        {
            return;
        }

        if (bufferLength <= 0)
        {
            return;
        }

        // super.flushBuffer() runs first, then the same bytes go to writeToChannel. bufferLength
        // is cleared only if that write succeeds.
        super.flushBuffer();

        try
        {
            tryWrite(buffer, bufferLength);
            bufferLength = 0;
        } catch (IOException e)
        {
            logger.error(e, e);
            close();
        }
    }

}
