/*
 * Implements a TCP relay service that plays two roles from one class. A server instance opens its
 * listening sockets, accepts clients and starts a fresh session object per client. A session reads
 * the client stream in a loop and passes each chunk to handleRequest. Both roles run on the shared
 * eventSelector pool. configure calls init and then loadConfig, and a session reads the same
 * properties under the same objectName as its server. close ends a session; stop ends a server.
 */
package server;

import app.filter.ConnectionMaskFilter;
import app.filter.SslSocketDirector;
import app.net3.TunnelException;
import app.server.AccessControlServer;
import app.server.ConfigException;

import com.elviro.common.Validator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import threads.ThreadPool;
import threads.ThreadPoolFactory;

/**
 * One proxy service. Started as a server (isServer) it listens on the instance's port and runs one
 * session of its own class, configured from the same properties, for each client it accepts. A
 * session reads the client's data into inputBuffer and hands each chunk to handleRequest; the
 * server's data arrives in buffer and goes to flushBuffer. The base versions of these hooks only
 * count the bytes: subclasses decide where the data goes.
 */
public class Service extends AccessControlServer {

    /** Runs the listeners, the sessions and their readers. */
    protected static ThreadPool eventSelector = ThreadPoolFactory.createPool("proxy");

    /**
     * Set by loadConfig to the configured name, while proxyType takes objectName.
     */
    protected String proxyName = "";
    protected String proxyType = "";
    /** Address to bind, or null for all. */
    protected String localHost = null;
    protected int localPort = 0;
    /** SO_TIMEOUT of an FTP data listener; 0 waits forever. */
    protected int acceptTimeout = 0;
    /**
     * Chooses the branch of run(); it stays false for sessions, which are made with newInstance.
     */
    protected boolean isServer = false;
    protected boolean enabled = false;
    protected String statusMessage = "";
    protected int status = 0;
    /**
     * Byte counters fed by the hooks below; stop resets them to 0.
     */
    protected long bytesRead = 0;
    protected long bytesWritten = 0;

    /**
     * Holds the ServerSocket objects of a server; null for a session and after closeServerSocket.
     */
    protected Vector serverSockets = null;

    /**
     * Set by acceptClients before start; close clears it, which also ends the loop in serveClient.
     */
    protected Socket clientSocket = null;
    protected InetAddress clientAddress = null;
    protected int clientPort = 0;
    protected InputStream clientStream = null;
    /** Output to the client. */
    protected OutputStream channel = null;

    /** Data from the client. */
    protected byte[] inputBuffer = null;
    /**
     * Length of the last chunk read into inputBuffer; 0 after end of stream.
     */
    protected int inputLength = 0;

    /** Data from the server. */
    protected byte[] buffer = null;
    protected int bufferLength = 0;
    /**
     * Size of inputBuffer as allocated in startRelay, so a subclass changes it before the session
     * starts.
     */
    protected int serverBufferSize = 4096;

    /** The last data sent to the server. */
    protected byte[] sendBuffer = null;
    protected int sendLength = 0;

    /** The server this session is connected to. */
    protected InetAddress remoteAddress = null;
    protected int socketPort = 0;

    /** Server connections of this session, under "host/port". */
    protected Map<String, Socket> socketCache = new HashMap<String, Socket>();

    /**
     * Takes effect only when called before start, since run reads it once.
     */
    public void setServer(boolean isServer) {
        this.isServer = isServer;
    }

    public void configure(Validator validator) {
        setConfig(validator);
    }

    /** Takes the settings stored under name (the instance id, as in "http_proxy(0).listenPort"). */
    public void configure(Properties properties, String name) throws ConfigException {
        init(properties, name);
        loadConfig();
    }

    public void loadConfig() throws ConfigException {
        // Example: with objectName "http_proxy(0)" and no serverName key, the name and proxyName
        // become "http_proxy(0)". Missing listenPort and connectTimeout keys keep the current
        // values.
        proxyType = objectName;
        setName(getStringConfig("serverName", objectName));
        proxyName = getName();
        localPort = getIntConfig("listenPort", localPort);
        connectTimeout = getIntConfig("connectTimeout", connectTimeout);
    }

    /** Writes the settings back; subclasses add theirs. */
    public void registerSettings() {
        // Only serverName and listenPort are written back here.
        setConfig("serverName", getName());
        setConfig("listenPort", localPort);
    }

    public String getStringConfig(String key) {
        return getString(key);
    }

    public String getStringConfig(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public int getIntConfig(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public boolean getBooleanConfig(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public void setConfig(String key, String value) {
        setProperty(key, value);
    }

    public void setConfig(String key, int value) {
        // Integers are stored as their decimal text.
        setProperty(key, String.valueOf(value));
    }

    public void enable(String statusMessage) {
        enabled = true;
        this.statusMessage = statusMessage;
    }

    public void disable(String statusMessage) {
        enabled = false;
        this.statusMessage = statusMessage;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void addReadBytes(int count) {
        bytesRead += count;
    }

    public void addWrittenBytes(int count) {
        bytesWritten += count;
    }

    public boolean isRunning() {
        return running;
    }

    /** The client's address. */
    public InetAddress getAddress() {
        return clientAddress;
    }

    public String getUser() {
        return clientAddress + ":" + clientPort;
    }

    /** Hook for the client's data in inputBuffer. */
    public void handleRequest() throws TunnelException {
        // A subclass that overrides this loses the byte count unless it calls super.
        addReadBytes(inputLength);
    }

    /** Hook for the server's data in buffer. */
    public void flushBuffer() throws TunnelException {
        // Counts bufferLength through writeBuffer; nothing is sent to the client here.
        writeBuffer(bufferLength);
    }

    public void writeBuffer(int length) {
        addWrittenBytes(length);
    }

    /** Hook run when a session has its client, before the first read. */
    protected void onConnected() throws IOException {
    }

    /** Sends data to the server; a service without a server connection sends nothing. */
    public boolean sendData(byte[] data, int offset, int length) throws IOException {
        return false;
    }

    public boolean sendData(byte[] data) throws IOException {
        // write and the one-argument sendData all end in the three-argument sendData, so
        // overriding that one covers every form.
        return sendData(data, 0, data.length);
    }

    public boolean write(byte[] data) throws IOException {
        return sendData(data);
    }

    public boolean write(byte[] data, int length) throws IOException {
        return sendData(data, 0, length);
    }

    /** Sends data to the client. */
    public boolean tryWrite(byte[] data, int length) throws IOException {
        // Reads channel once into a local; before startRelay it is null and the call returns
        // false.
        OutputStream out = channel;
        if (out == null) {
            return false;
        }
        out.write(data, 0, length);
        // Each call flushes, so small writes reach the client at once.
        out.flush();
        return true;
    }

    public boolean sendToClient(byte[] data) throws IOException {
        return tryWrite(data, data.length);
    }

    public void sendText(String text) throws IOException {
        // String.getBytes uses the platform default charset.
        sendToClient(text.getBytes());
    }

    public boolean isSocketOpen() {
        Socket socket = clientSocket;
        return socket != null && !socket.isClosed();
    }

    public void start() {
        // running is set before the task is queued, so the accept or read loop sees true when it
        // starts.
        running = true;
        eventSelector.execute(this);
    }

    @Override
    public void run() {
        if (isServer) {
            serve();
        } else {
            serveClient();
        }
    }

    /** Listens and hands each accepted client to a new session. */
    protected void serve() {
        try {
            // The SSL factory is set up once, the first time a service needs SSL on either side.
            if ((isSecureToClient() || isSecureToServer()) && SslSocketDirector.getSocketFactory() == null) {
                SslSocketDirector.initialize();
            }
            openServerSocket();
        } catch (Exception e) {
            // A bind failure leaves the service disabled, with the exception message as its status
            // and running false, so no accept loop starts.
            logger.error(getName() + ": can't listen on port " + localPort + ": " + e.getMessage());
            disable(e.getMessage());
            running = false;
            return;
        }
        register(this);
        enable("listening on port " + localPort);
        logger.info(getName() + ": listening on port " + localPort);
        Vector sockets = serverSockets;
        // Sockets after the first each get a pool thread. The first is served on this thread, so
        // serve() returns only when that loop ends.
        for (int i = 1; i < sockets.size(); i++) {
            final ServerSocket serverSocket = (ServerSocket) sockets.get(i);
            eventSelector.execute(new Runnable() {
                public void run() {
                    acceptClients(serverSocket);
                }
            });
        }
        acceptClients((ServerSocket) sockets.get(0));
    }

    protected void acceptClients(ServerSocket serverSocket) {
        // stop and close clear running and close the sockets, which makes a blocked accept throw;
        // the running check then skips the log and ends the loop.
        while (running) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                // Denied clients are closed before any session object exists.
                if (isDeniedAddress(socket.getInetAddress())) {
                    socket.close();
                    continue;
                }
                // The session is of the runtime class, so subclasses need a public no-argument
                // constructor. It gets the same properties, objectName and needAuth, and starts
                // with isServer false, so its run() goes to serveClient.
                Service session = getClass().newInstance();
                session.configure(properties, objectName);
                session.setNeedAuth(needAuth);
                session.clientSocket = socket;
                session.start();
            } catch (Exception e) {
                if (running) {
                    logger.error(getName() + ": " + e, e);
                }
                // Any failure after accept, including one in configure or start, closes the
                // accepted socket.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }

    protected void openServerSocket() throws IOException {
        serverSockets = createSockets(listenFilter);
    }

    /**
     * One socket on every address when the instance listens on all of them (listenAddrMode) or
     * names none, else one on each address of its listenAddr list.
     */
    @Override
    protected Vector createSockets(ConnectionMaskFilter filter) throws IOException {
        Vector sockets = new Vector();
        String list = getStringConfig("listenAddr", "");
        if (filter.isAccessAllowedMode() || list.trim().length() == 0) {
            sockets.add(SslSocketDirector.createServerSocket(localPort, 0, getBindAddress(), isSecureToClient()));
        } else {
            for (String address : list.split(";")) {
                if (address.trim().length() > 0) {
                    sockets.add(SslSocketDirector.createServerSocket(localPort, 0,
                            InetAddress.getByName(address.trim()), isSecureToClient()));
                }
            }
        }
        return sockets;
    }

    protected InetAddress getBindAddress() throws UnknownHostException {
        // A null or empty localHost gives null, the all-addresses case.
        return localHost == null || localHost.length() == 0 ? null : InetAddress.getByName(localHost);
    }

    protected void serveClient() {
        // startRelay opens the streams before onConnected runs, so the hook may already write to
        // the client.
        register(this);
        try {
            startRelay();
            onConnected();
            // The loop ends when close clears clientSocket or running turns false; an IOException
            // from startRelay or onConnected skips straight to close.
            while (isRunning() && clientSocket != null) {
                relayOnce();
            }
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(getName() + ": " + e);
            }
        }
        // Runs on every exit path, after a normal end or an IOException.
        close();
    }

    /** Opens the client's streams. */
    protected void startRelay() throws IOException {
        clientAddress = clientSocket.getInetAddress();
        clientPort = clientSocket.getPort();
        clientStream = clientSocket.getInputStream();
        channel = clientSocket.getOutputStream();
        // Allocated per session with serverBufferSize bytes.
        inputBuffer = new byte[serverBufferSize];
    }

    /** Reads one chunk from the client for handleRequest; the end of the stream or an error closes. */
    protected void relayOnce() {
        try {
            // read blocks until data, end of stream (-1) or an error, and returns at most
            // inputBuffer.length bytes, which handleRequest then finds in inputLength.
            inputLength = clientStream.read(inputBuffer);
            if (inputLength < 0) {
                inputLength = 0;
                close();
                return;
            }
            handleRequest();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(getName() + ": " + e);
            }
            close();
        }
    }

    public void close() {
        // Clearing running and clientSocket before closing ends the serveClient loop and makes a
        // second close skip the socket; releaseResources still runs on every call.
        running = false;
        closeServerSocket();
        Socket socket = clientSocket;
        clientSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        releaseResources();
    }

    protected void closeServerSocket() {
        Vector sockets = serverSockets;
        // The field is cleared first, so a repeated call finds null and returns.
        serverSockets = null;
        if (sockets == null) {
            return;
        }
        for (Object socket : sockets) {
            try {
                ((ServerSocket) socket).close();
            } catch (IOException e) {
            }
        }
    }

    /** Stops a server: its listening sockets close; the sessions it started run on. */
    public void stop() {
        running = false;
        closeServerSocket();
        releaseResources();
        // The counters restart at 0 for the next start.
        bytesRead = 0;
        bytesWritten = 0;
        disable("stopped");
    }
}
