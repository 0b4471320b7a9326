package app.net;

import socks.SocksSocket;

import net.HostEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;

import app.server.BaseServer;
import app.server.ConfigException;
import app.net3.TunnelException;
import app.http.HttpMessage;
import app.logging.DumpUtil;
import app.logging.LogConfig;
import app.filter.SslSocketDirector;
import i18n.Messages;
import com.elviro.common.CommonUtils;

/**
 * define the client connection session use socket
 *
 */
public class ProxyConnection extends CascadeProxyBase {
    // ~ Static fields/initializers
    // =============================================

    static final String CRLF = "\r\n";

    // ~ Instance fields
    // ========================================================

    /**
     * host read from the noProxyHost setting
     */
    protected String noProxyHost = null;

    /**
     * name or IP address of the connecting host
     */
    protected String remoteHost = null;

    /**
     * port read from the noProxyPort setting
     */
    protected int noProxyPort = 0;

    /**
     * port number of the connecting host
     */
    protected int remotePort = 8888;

    /**
     * socket read timeout
     */
    protected int serverTimeout = 10;

    /**
     * input stream from the connecting host
     */
    protected InputStream inputStream = null;

    /**
     * output stream from the connecting host
     */
    protected OutputStream outputStream = null;

    /**
     * the connecting socket
     */
    protected Socket socket = null;

    /**
     * how many times have we unsuccessfully tried to connect
     */
    private int tryCount = 0;

    /**
     * Limit on failed attempts in connectWithProxyFallback. Reaching it rethrows the last failure.
     */
    private int maxTries = 5;

    /**
     * Set back to 0 at the end of every readAndForward call.
     */
    private int retryCount = 0;

    /** Constant <code>MAX_READ_RETRIES=1000</code> */
    private static final int MAX_READ_RETRIES = 1000;

    /**
     * Waits for pending buffer data to be consumed, then keeps reading from
     * the server and flushing the buffer until no data is left.
     *
     * @throws app.net3.TunnelException
     */
    protected void readFromServer() throws TunnelException {
        // Waits for another reader to drain the buffer. The loop ends after 51 passes of
        // CommonUtils.sleep(10L), when wcount reaches 51.
        int wcount = 0;
        while (bufferLength > 0)
        {
            CommonUtils.sleep(10L);
            wcount++;
            if (wcount > 50)
            {
                // Discard the rest data
                break;
            }
        }

        // Data still pending after the wait is dropped, not overwritten by a new read. The method
        // returns without reading, so the next call starts with an empty buffer.
        if (bufferLength > 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("reset server buffer:" + bufferLength);
            }

            // Clean the received data
            bufferLength = 0;
            return;
        }

        try
        {
            // Loops until a read returns 0 or end of stream, or until close() has nulled the
            // stream. Each positive read is flushed and its length cleared, so the wait above
            // finds an empty buffer on the next call.
            while (inputStream != null)
            {
                bufferLength = inputStream.read(buffer);
                if (bufferLength > 0)
                {
                    // Flush the buffer data here.
                    flushBuffer();
                    bufferLength = 0;
                }
                else if (bufferLength == 0)
                {
                    // Received Zero data
                    break;
                } else if (bufferLength < 0)
                {
                    // A negative read means end of stream. onClose runs before close() so a
                    // subclass can act while the streams still exist.
                    if (logger.isDebugEnabled()) logger.debug("Read to close the socket to server:" + remoteAddress);

                    // Notify caller to close session
                    onClose();
                    close();
                    // This session is over.
                    break;
                }
            }

        } catch (InterruptedIOException ie)
        {
            // This is the read timeout set in initStreams. It only means no data arrived, so the
            // session stays open.
            return;
        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
            {
                logger.error(e.getMessage(), e);
            }
            // Any other failure ends the session the same way as end of stream. The error is
            // logged only when debug is enabled.
            onClose();
            close();
        }
    }

    /**
     * Reads once from the server and forwards the data. If received buffer
     * size equal to receive max buffer length, keep reading.
     *
     * @throws app.net3.TunnelException
     */
    protected void readAndForward() throws TunnelException {
        // No stream yet before connectTo, or already nulled by closeAll.
        if (inputStream == null)
        {
            return;
        }

        // Unflushed data from an earlier read is still held, and reading now would overwrite it.
        if (bufferLength > 0)
        {
            return;
        }

        try
        {
            bufferLength = inputStream.read(buffer);
        } catch (InterruptedIOException e)
        {
            // Read timeout, no data available
            return;
        } catch (IOException e)
        {
            if (logger.isDebugEnabled())
            {
                logger.error(e.getMessage(), e);
            }
            onClose();
            close();
            // This session is over.
            return;
        }

        // A read that fills the whole buffer suggests more data is waiting, so readFromServer
        // drains the rest. With serverBufferSize 4096, a 4096-byte read starts the drain and a
        // 1000-byte read does not.
        if (bufferLength == serverBufferSize)
        {
            // Flush the buffer data here.
            flushBuffer();
            bufferLength = 0;
            retryCount++;

            if (retryCount < MAX_READ_RETRIES)
            {
                readFromServer();
            }
        }

        retryCount = 0;

        // Reached with a partial read, or with whatever length readFromServer left behind.
        if (bufferLength > 0)
        {
            // Flush the buffer data here.
            flushBuffer();
            bufferLength = 0;
            return;
        } else if (bufferLength < 0)
        {
            if (logger.isDebugEnabled()) logger.debug("Read to close the socket to server:" + remoteAddress);

            // Notify caller to close session
            onClose();
            close();
            // This session is over.
            return;
        }
    }

    /**
     * close this service and clean up
     */
    @Override
    public void close() {
        // Streams are torn down only while the service still reports running.
        if (!isRunning())
        {
            return;
        }

        super.close();

        // closeAll runs after super.close(). It nulls the streams and buffer, which ends the read
        // loops that check inputStream.
        closeAll();
    }

    /**
     * Closes the client sockets of the active servers on this local port.
     */
    @SuppressWarnings("unchecked")
    protected void closeProxySockets() {
        // Nothing to close until socketMap has been set.
        if (BaseServer.socketMap == null)
        {
            return;
        }

        Enumeration<BaseServer> e = BaseServer.socketMap.elements();
        BaseServer server;

        while (e.hasMoreElements())
        {
            server = (BaseServer) e.nextElement();
            // Servers are matched by comparing getTimeout() with localPort. FtpDataConnection
            // returns its localPort from getTimeout, so this picks data connections on the same
            // local port.
            if (server.getTimeout() == (localPort) && server.isActive())
            {
                try
                {
                    // Every matched entry must be a ProxyConnection, or this cast throws
                    // ClassCastException. A failed close is ignored so the other sockets are still
                    // tried.
                    if (((ProxyConnection) server).clientSocket != null)
                    {
                        ((ProxyConnection) server).clientSocket.close();
                    }
                } catch (IOException ioe)
                {
                }
            }
        }

        // Resources are released once, after all matching client sockets are handled.
        super.releaseResources();
    }

    /**
     * This is a quick clean method. All streams and socket are set to null
     * after close
     *
     */
    protected void closeAll() {
        // Output is flushed before it is closed. Each failure is ignored so the remaining stream
        // and the socket still get closed.
        if (outputStream != null)
        {
            try
            {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ioe)
            {
                // Do nothing;
            }
        }

        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            } catch (IOException ioe)
            {
                // Do Nothing;
            }
        }

        if (socket != null)
        {
            try
            {
                socket.close();
            } catch (IOException ioe)
            {
                // Do Nothing;
            }
        }

        // The read paths check these null fields. Because buffer is nulled too, initStreams must
        // run again before any further read.
        socket = null;
        inputStream = null;
        outputStream = null;
        buffer = null;
        bufferLength = 0;
    }

    /**
     * connect to another host (client connect to remote host)
     *
     * @param hostname
     *            Remote host name or IP address
     * @param portNumber
     *            Remote port number
     * @throws java.net.UnknownHostException
     *             if any.
     * @throws app.net3.TunnelException
     *             if any.
     * @throws java.io.IOException
     *             if any.
     */
    public void connectTo(String hostname, int portNumber) throws UnknownHostException, TunnelException, IOException {
        if (remoteAddress != null)
        {
        }

        // An empty host name closes the service and opens no socket. A null host name throws
        // NullPointerException here.
        if (hostname.equals(""))
        {
            close();
            logger.error(getName() + ": host name is empty");
        } else
        {
            // A SOCKS server with cascade on uses either one chain proxy per connection (load
            // balance) or the fixed chain. A non-SOCKS server set to use SOCKS goes through the
            // fixed chain. Everything else connects directly.
            if (isCascadeEnabled() && isSocksProxy())
            {
                try
                {
                    if (cascadeForLoadBalance)
                    {
                        socket = new SocksSocket(nextChainProxy().getProxy(), hostname, portNumber);
                    } else
                    {
                        socket = new SocksSocket(socksChain.getProxy(), hostname, portNumber);
                    }
                } catch (UnknownHostException ue)
                {
                    // Logged and rethrown, so connectWithProxyFallback can move on to another
                    // proxy.
                    logger.error(getName() + ": Cann't resolve host name.Please check DNS setting in OS.");
                    throw ue;
                }
            } else if (!isSocksProxy() && isUseSocksProxy())
            {
                try
                {
                    socket = new SocksSocket(socksChain.getProxy(), hostname, portNumber);
                } catch (UnknownHostException ue)
                {
                    logger.error(getName() + ": Cann't resolve host name.Please check DNS setting in OS.");
                    throw ue;
                }
            } else
            {
                socket = SslSocketDirector.createSocket(hostname, portNumber, isSecureToServer());
                // Only direct sockets for an http_proxy type under HTTP/1.1 are cached. The key is
                // "host/port", so host h and port 80 give "h/80", the same key isConnected builds.
                if (proxyType != null
                        && proxyType.startsWith("http_proxy")
                        && HttpMessage.isHttp11())
                {
                    socketCache.put(hostname + '/' + portNumber, socket);
                }
            }

            // Starts the reader task. It throws IOException if no socket was made.
            initStreams();
        }
    }

    /**
     * <p>
     * isAlive.
     * </p>
     *
     * @param remoteHost
     *            a {@link java.lang.String} object.
     * @param remotePort
     *            a int.
     * @return a boolean.
     */
    public boolean isConnected(String remoteHost, int remotePort) {
        // Only sockets cached by connectTo are found. A connection made through SOCKS is never
        // cached, so it yields false.
        Socket socket = socketCache.get(remoteHost + '/' + remotePort);
        if (socket == null) return false;
        return socket.isConnected();
    }

    /**
     * This will auto to try the alive socks proxy
     *
     * @param hostname
     *            Remote host name or IP address
     * @param portNumber
     *            Remote port number
     * @throws java.net.UnknownHostException
     *             if any.
     * @throws app.net3.TunnelException
     *             if any.
     * @throws java.io.IOException
     *             if any.
     * @throws java.lang.Exception
     *             if any.
     */
    public void connectWithProxyFallback(String hostname, int portNumber) throws UnknownHostException, TunnelException, IOException, Exception {
        try
        {
            connectTo(hostname, portNumber);
            tryCount = 0; // Reset the try count after success
            if (proxyList.getEventCount() > 1)
            {
                if (proxyList.isChanged(new HostEntry(hostname, portNumber)))
                {
                    // Restore the proxy if the using proxy is changed
                    proxyList.restoreWeights();
                }
            }
        } catch (Exception e)
        {
            tryCount++;
            // With a single proxy there is nothing to fall back to. The count jumps to maxTries
            // and the failure is rethrown.
            int proxyListCount = proxyList.getEventCount();
            if (proxyListCount == 1)
            {
                // No more than 1 cascade proxy in the cascade proxy list
                tryCount = maxTries;
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("The number of try:" + tryCount);
                logger.debug("The number of cascade proxy:" + proxyListCount);
            }

            if (tryCount >= maxTries)
            {
                logger.info(getName() + ": " + Messages.lookup("all_cascade_proxies_are_not_alive"));
                logger.info(getName() + ": " + Messages.lookup("you_should_check_the_cascade_proxies_and_reconfig_proxy_server"));
                throw e;
            }

            // The failed host and port get weight 0.5, and the ranges are rebuilt before the next
            // pick.
            HostEntry forbidData = new HostEntry(hostname, portNumber);

            // Forbid the entry if cascade proxy object is more than 1
            if (proxyList.getEventCount() > 1)
            {
                cascadeSelector.setWeight(proxyList, forbidData, 0.5);
                proxyList.refreshRanges();
            }

            HostEntry data = nextProxy();
            if (logger.isDebugEnabled()) logger.debug(getName() + ": Can't connect connect to the proxy (" + forbidData + "), disable this proxy in this thread");
            if (data == null)
            {
                logger.info(getName() + ": " + Messages.lookup("tried_all_proxies__all_proxies_arenot_alive_now"));
                logger.info(getName() + ": " + Messages.lookup("you_need_to_config_the_cascade_proxies"));
                throw e;
            }

            // We found a alive pools
            if (logger.isDebugEnabled()) logger.debug(getName() + ": Use new proxy (" + data + ").");
            // Recursion depth is bounded by maxTries (5). tryCount is an instance field, so
            // failures add up across calls until a success resets it.
            connectWithProxyFallback(data.getHost(), data.getPort());
        }
    }

    /**
     * <p>
     * getRemoteHost.
     * </p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * <p>
     * getRemotePort.
     * </p>
     *
     * @return a int.
     */
    public int getRemotePort() {
        return remotePort;
    }

    /** {@inheritDoc} */
    @Override
    public String getUser() {
        if (remoteAddress != null)
        {
            return remoteAddress.toString().concat(String.valueOf(':')).concat(String.valueOf(socketPort));
        } else
        {
            return "NA:NA";
        }
    }

    /**
     * <p>
     * getInputStream.
     * </p>
     *
     * @return a {@link java.io.InputStream} object.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * <p>
     * getOutputStream.
     * </p>
     *
     * @return a {@link java.io.OutputStream} object.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * <p>
     * getSocket.
     * </p>
     *
     * @return a {@link java.net.Socket} object.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * load outet configuration
     *
     * @throws app.server.ConfigException
     *             if any.
     */
    @Override
    public void loadConfig() throws ConfigException {
        super.loadConfig();

        serverTimeout = getIntConfig("serverTimeout", serverTimeout);
        serverBufferSize = getIntConfig("serverBufferSize", serverBufferSize);

        // Zero or negative values are rejected. serverBufferSize becomes the read buffer length
        // and the full-buffer test in readAndForward.
        if ((serverTimeout <= 0) || (serverBufferSize <= 0)) throw new ConfigException("set timeout error!");

        remoteHost = getStringConfig("remoteHost");
        remotePort = getIntConfig("remotePort", remotePort);

        if (remotePort <= 0) throw new ConfigException("set remote port error!");

        // For Proxy
        noProxyHost = getStringConfig("noProxyHost", noProxyHost);
        noProxyPort = getIntConfig("noProxyPort", noProxyPort);
    }

    /**
     * Called before the session closes; empty here.
     */
    public void onClose() {
    }

    /** {@inheritDoc} */
    @Override
    public void flushBuffer() throws TunnelException {
        // Writes exactly bufferLength bytes, so callers must set it before flushing.
        writeBuffer(bufferLength);
    }

    /**
     * initialize the Streams, I/O, and timeout variables
     *
     * @exception IOException
     *                If an I/O error occurs obtaining the I/O streams
     */
    protected void initStreams() throws IOException {
        if (socket == null) throw new IOException("Connect time out error!");

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        // Nagle's algorithm is off, so small relayed writes go out at once.
        socket.setTcpNoDelay(true);

        // serverTimeout is in milliseconds, 10 by default. A read that waits longer throws
        // SocketTimeoutException, an InterruptedIOException, which the read methods treat as no
        // data.
        socket.setSoTimeout(serverTimeout);
        // A new buffer is needed for each connection because closeAll nulls it.
        buffer = new byte[serverBufferSize];
        remoteAddress = socket.getInetAddress();
        socketPort = socket.getPort();
        
        // The reader starts last because it reads the streams and buffer straight away.
        eventSelector.execute(new ReaderTask());
        
        if (logger.isDebugEnabled())
        {
            logger.debug(getName() + ": Get stream from socket successfully!");
        }
    }

    /**
     * wrapper for outputStream.write() for strings
     *
     * @param message
     *            The string to send
     * @exception IOException
     *                If an I/O error occurs
     */
    protected void sendString(String message) throws IOException {
        if (message != null) write(message.getBytes());
    }

    /**
     * this method sends data to the server
     *
     * @param data
     *            Data
     * @param offset
     *            Offset
     * @param len
     *            Length of data
     * @exception IOException
     *                An error occured
     * @throws java.io.IOException
     *             if any.
     * @return a boolean.
     */
    @Override
    public boolean sendData(byte[] data, int offset, int len) throws IOException {
        // Nothing is sent unless a channel is set.
        if (data == null) return false;
        if (channel == null) return false;
        if (data == null || data.length == 0) return false;
        if (offset >= data.length) return false;
        // len is clipped to what remains after offset. Data length 10, offset 4 and len 20 give 6.
        if (offset + len > data.length) len = data.length - offset;

        sendBuffer = data;
        sendLength = len;

        // A zero or negative len writes nothing but still returns true.
        if (sendLength > 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(getName() + ": Send data to server");
            }

            outputStream.write(sendBuffer, offset, sendLength);

            if (LogConfig.isDebugMode()){
                logger.debug(DumpUtil.dumpBytes(sendBuffer, sendLength));
            }

            if (logger.isDebugEnabled())
            {
                logger.debug(getName() + ": Send data to server successfully!");
            }
        }

        return true;
    }

    /**
     * <p>
     * registerSettings.
     * </p>
     */
    @Override
    public void registerSettings() {
        super.registerSettings();

        setConfig("serverTimeout", serverTimeout);
        setConfig("serverBufferSize", serverBufferSize);
        setConfig("noProxyHost", noProxyHost);
        setConfig("noProxyPort", noProxyPort);
    }

    /**
     * <p>
     * setRemoteHost.
     * </p>
     *
     * @param remoteHost
     *            a {@link java.lang.String} object.
     */
    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    /**
     * <p>
     * setRemotePort.
     * </p>
     *
     * @param remotePort
     *            a int.
     */
    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * <p>
     * setInputStream.
     * </p>
     *
     * @param inputStream
     *            a {@link java.io.InputStream} object.
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * <p>
     * setOutputStream.
     * </p>
     *
     * @param outputStream
     *            a {@link java.io.OutputStream} object.
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * <p>
     * setSocket.
     * </p>
     *
     * @param socket
     *            a {@link java.net.Socket} object.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }
    
    /**
     * Keeps reading from the server while the service is running.
     */
    private final class ReaderTask implements Runnable {
        @Override
        public void run() {
            try {
                // A TunnelException ends the task. It is logged only at debug level.
                while(isRunning()){
                    readFromServer();
                    Thread.yield();
                }
            } catch (TunnelException e) {
                if (logger.isDebugEnabled()) logger.debug(e, e);
            }
        }
    }

}
