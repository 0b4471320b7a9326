/*
 * Tracks and filters client connections for a server: it checks sockets, client addresses and host
 * names against three configurable filters, and keeps a JVM-wide count of open connections per
 * client address. The constructor installs default filters, and initialize() replaces them with
 * filters configured from this object's name and properties. storeProperties() writes the filter
 * lists and their modes back so that a later initialize() restores them. Each instance counts at
 * most one address at a time: incrementConnection() records it in currentAddress, and onClose()
 * reaches releaseConnection(), which decrements the shared count and clears currentAddress.
 */
package app.server;

import app.config.ConfigValidator;
import app.filter.BlackListFilter;
import app.filter.ConnectionMaskFilter;
import app.filter.RestrictedAccessFilter;
import app.net3.TunnelException;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class AccessControlServer extends BaseServer {

  /*================================================================
  //  Class Members
  // =============================================================*/
    protected static Hashtable connectionCounts = null;

    protected boolean needAuth = false; //是否需要用户验证信息
    protected String authMethod = "basic";//验证类型

    /**
     * Consulted by isBlacklistedHost() with both the host name and its resolved address.
     */
    protected BlackListFilter hostFilter;

    protected boolean secureEnabled = false;
    protected boolean secureToClient = false;
    protected boolean secureToServer = false;

    /**
     * Matched only against the local address a socket was accepted on, not against the remote
     * peer.
     */
    protected ConnectionMaskFilter listenFilter;

    /**
     * hasBlacklist() reports false while this is null or empty.
     */
    protected Vector blacklist;

    protected Map<String,Socket> sockets = new HashMap<String,Socket>();
    /**
     * Non-null only between incrementConnection() and releaseConnection(). It is the guard that
     * stops one instance from counting twice.
     */
    InetAddress currentAddress;
    protected RestrictedAccessFilter denyFilter;

    protected static ConfigValidator securityHandler;

    /**
     * Default filters are built here so the checks can run before initialize(), which discards
     * them and builds configured ones.
     */
    public AccessControlServer() {
        listenFilter = null;
        denyFilter = null;
        hostFilter = null;
        blacklist = null;
        currentAddress = null;
        hostFilter = new BlackListFilter();
        denyFilter = new RestrictedAccessFilter();
        listenFilter = new ConnectionMaskFilter();
    }

    /*================================================================
    //  Class Methods
    // =============================================================*/

    protected void prepare() {

    }

    protected Vector createSockets(ConnectionMaskFilter filter)
            throws IOException, BindException {
        // Let the implementor do it
        return null;

    }

    public static ConfigValidator getSecurityHandler() {
        return securityHandler;
    }

    public static void setSecurityHandler(ConfigValidator sh) {
        securityHandler = sh;
    }

    /*================================================================
    //  Support Methods
    // =============================================================*/
    protected int getConnectionCount(){
        // Gives the number of distinct client addresses, not the total of open connections. The
        // shared table must already exist.
        return connectionCounts.size();
    }

    @Override
    public boolean hasBlacklist(){
        if (blacklist == null) return false;
        return !blacklist.isEmpty();
    }

    /**
     * Null or empty hosts are never matched. The name is resolved to a literal address, falling
     * back to the raw string when resolution fails, and both forms go to the filter. An entry
     * written either as a name or as an address therefore matches, and a match is logged.
     */
    public boolean isBlacklistedHost(String host){
        if(host==null) return false;
        if(host.equals("")) return false;

        String trueName = null;
        try {
            // getByName can perform a blocking name lookup when host is not already an address
            // literal.
            trueName = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            trueName = host;
        }
        if (hostFilter.isAllowedByBlackList(host) ||
            hostFilter.isAllowedByBlackList(trueName)) {
            logBlacklisted("<" + host + " / " + trueName + ">");
            return true;
        }

        return false;

    }
    /*================================================================
        //  Class Methods
        // =============================================================*/

    public void logBlacklisted(String serv) {
        if (logger.isDebugEnabled()) {
            logger.debug("the item is in blacklist ::" + serv);
        }
    }

    /**
     * A null socket is rejected and a missing filter admits everything; otherwise the answer
     * depends only on the socket's local address.
     */
    public boolean isAllowed(Socket sock) {
        if (sock == null) return false;
        if (listenFilter == null) return true; /*- No Filter */
        InetAddress iaLocal = sock.getLocalAddress();
        InetAddress iaRemote = null;
        return listenFilter.isAddressAllowed(iaLocal);
    }


    /**
     * A null address counts as denied. Otherwise the result is the deny filter's isAccessAllowed
     * answer for the textual address, and a true result is logged as a refusal.
     */
    public boolean isDeniedAddress(InetAddress clientAddress) {
        if (clientAddress == null) return true;
        String address = clientAddress.getHostAddress();
        if (denyFilter.isAccessAllowed(address)) {
            logRefused("<" + address + ">");
            return true;
        } else {
            return false;
        }
    }

    public boolean isSecureToClient() {
        return secureToClient;
    }

    public boolean isSecureToServer() {
        return secureToServer;
    }

    /**
     * The superclass close runs first, then this instance's entry in the shared connection count
     * is released.
     */
    @Override
    public void onClose() {
        super.onClose();
        releaseConnection();
    }


    /** Initialize the configuration. */
    @Override
    public void initialize() throws ConfigException {
        // The superclass initialization must run first, because the filters below read objectName
        // and properties. denyMode defaults to false and listenAddrMode to true when the keys are
        // absent or unparseable.
        super.initialize();
        boolean isAllow = false, isAllowListen = false;
        isAllow = getBoolean("denyMode", false);
        isAllowListen = getBoolean("listenAddrMode", true);

        listenFilter = new ConnectionMaskFilter();//second construct

        listenFilter.configure(this.objectName, this.properties);
        listenFilter.setAccessAllowedMode(isAllowListen);

        denyFilter = new RestrictedAccessFilter();
        denyFilter.configure(this.objectName, this.properties);
        denyFilter.setAccessAllowedMode(isAllow);

        hostFilter = new BlackListFilter();
        hostFilter.configure(this.objectName, this.properties);

        secureToClient = getBoolean("isSecurityToClient", false);
        secureToServer = getBoolean("isSecurityToServer", false);
        needAuth = getBoolean("needAuth", false);
        authMethod = getString("authMethod", "basic");
    }


    /**
     * Records one more connection from the given client address.
     */
    protected void incrementConnection(InetAddress addr) throws TunnelException {
        // A second call before releaseConnection() is ignored, so that the later release
        // decrements exactly once for this instance.
        if (this.currentAddress != null) {
            return;
        }

        if (connectionCounts == null) {
            connectionCounts = new Hashtable(20);
        }

        this.currentAddress = addr;
        String address = currentAddress.getHostAddress();

        // For example, when one connection from an address is already recorded, count is 1 and the
        // stored value becomes 2. A first connection stores 1.
        Integer count = (Integer) connectionCounts.get(address);
        int increment = 0;
        if (count == null) {
            increment = 0;
            int maxUsers = 0;
            if (maxUsers != 0) {
                if (getConnectionCount() >= maxUsers) {
                    throw new TunnelException("Exceeds Limit of Users - " + maxUsers);
                }
            }
        } else {
            increment = count.intValue();
        }
        connectionCounts.put(address, increment + 1);
    }


    public void logRefused(String serv) {
        logger.warn(this.getName() + ": refused client :" + serv);
    }
    /*================================================================
    //  ConfigurableObject implementation
    // =============================================================*/


    @Override
    public void run() {
    }

    /**
     * Set the security to use.
     *
     * @param secure New secure state value
     */
    public void setSecureToClient(boolean secure) {
        secureToClient = secure;
    }

    /**
     * Set the security to use.
     *
     * @param onOff New secure state value
     */
    public void setSecureToServer(boolean onOff)
    {
      secureToServer = onOff;
    }

    /**
     * The filter entries are joined with ";" under each filter's own key, and both access modes
     * are written under the keys that initialize() reads.
     */
    @Override
    public void storeProperties() {
        super.storeProperties();
        setProperty(denyFilter.getKey(), denyFilter.toDelimitedString(";", false, false, false));
        setProperty(listenFilter.getKey(), listenFilter.toDelimitedString(";", false, false, false));
        setBoolean("isEnableSecure", secureEnabled);
        this.setBoolean("denyMode", denyFilter.isAccessAllowedMode());
        this.setBoolean("listenAddrMode", listenFilter.isAccessAllowedMode());
    }
    /*================================================================
    //  Support Functions
    // =============================================================*/

    protected void releaseConnection() {
        // For example, a stored count of 2 becomes 1, while a count of 1 or a missing entry
        // removes the address from the table. Clearing currentAddress afterwards lets this
        // instance count a new connection.
        if (connectionCounts == null) {
            return;
        }
        if (currentAddress == null) {
            return;
        }
        String address = currentAddress.getHostAddress();

        Integer count = (Integer) connectionCounts.get(address);
        int decrement = 0;

        if (count != null) {
            decrement = count.intValue() - 1;
        }

        if (decrement <= 0) {
            connectionCounts.remove(address);
        } else {
            connectionCounts.put(address, decrement);
        }

        currentAddress = null;
    }

    public boolean isNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }
}
