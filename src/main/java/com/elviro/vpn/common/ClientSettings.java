/*
 * Holds one shared set of client and server settings plus runtime connection state. Some values
 * are read from ConfigManager on every call, two are read once and cached, and the rest are plain
 * fields changed through setters. The mode field (1 for client, 0 for server) decides which
 * listeners loadListeners keeps, whether initClientRoutes parses routes, and whether
 * getCurrentUser returns anything. The list getters hand out the live lists, so callers and the
 * parse and load methods all work on the same objects.
 */
package com.elviro.vpn.common;

import features.FeatureFlags;
import shell.CommandRunner;
import app.net3.Endpoint;
import i18n.Messages;
import net.soltezo.RouteEntry;

import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class ClientSettings {
    /**
     * Connection state codes 0 to 12, stored by setConnectionState and read back by
     * getConnectionState.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_LOGGED_IN = 3;
    public static final int STATE_RECONNECTING = 4;
    public static final int STATE_STOPPING = 5;
    public static final int STATE_STOPPED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_UPGRADING = 8;
    public static final int STATE_SWITCHING = 9;
    public static final int STATE_WAITING = 10;
    public static final int STATE_PAUSED = 11;
    public static final int STATE_OFFLINE = 12;

    private static ClientSettings instance = null;

    private ClientSettings() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * constructor is private, so this is the only way to get one.
     */
    public static ClientSettings getInstance() {
        if (instance == null) {
            instance = new ClientSettings();
        }
        return instance;
    }

    /**
     * Parses routes only when the mode is not 1, using the clientRoute setting with an empty
     * default. A mode of 0 or any other value parses them.
     */
    public static void initClientRoutes() {
        if (!getInstance().isClientMode()) {
            getInstance().parseClientRoutes(
                    ConfigManager.getValueOrDefault("clientRoute", ""));
        }
    }

    /**
     * Reads the oneUDP setting on every call instead of caching it, so a changed setting shows up
     * at once.
     */
    public boolean isOneUdp() {
        return ConfigManager.getBoolean("oneUDP", false);
    }

    /**
     * Each list is created once and never reassigned; the load and parse methods clear and refill
     * these same objects.
     */
    private List<Endpoint> listeners = new ArrayList<Endpoint>();
    private List<RouteEntry> routes = new LinkedList<RouteEntry>();
    private List<RouteEntry> clientRoutes = new LinkedList<RouteEntry>();

    private int pendingCount = 0;
    private Properties properties = null;
    /**
     * Taken when the singleton is constructed, which happens on the first getInstance call.
     */
    private long startTime = System.currentTimeMillis();
    // 1 = client mode, 0 = server mode
    private int mode = 1;
    /**
     * 101 marks "not read yet" for getLargeScaleThreshold. If the setting itself is 101, the
     * setting is read again on every call.
     */
    private int cachedLargeScaleThreshold = 101;
    private boolean pipeEnabled = false;
    private boolean proxyEnabled = false;
    // whether the main window is shown (VpnMainFrame); the GUI has started once it is
    private boolean clusterPeer = false;
    // the fixUDPBroadcast setting: rewrite the source address of outgoing broadcasts
    private boolean loginRequired = true;
    private boolean forceLogin = false;
    private boolean autoReconnect = true;
    private boolean switchEnabled = false;
    private User currentUser = new User();
    private Vector userNames = new Vector();
    private String minClientVersion = null;
    private boolean forceUpgrade = true;
    private boolean traceEnabled = false;
    private boolean debugMode = false;
    private boolean compressEnabled = false;
    private boolean serviceMode = false;

    public boolean isVpnRunning() {
        return vpnRunning;
    }

    public void setVpnRunning(boolean vpnRunning) {
        this.vpnRunning = vpnRunning;
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    public void setServiceMode(boolean serviceMode) {
        this.serviceMode = serviceMode;
    }

    private PeerInfo localPeer;
    private boolean vpnRunning = false;

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isCompressEnabled() {
        return compressEnabled;
    }

    public void setCompressEnabled(boolean compressEnabled) {
        this.compressEnabled = compressEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Entering STATE_CONNECTING always turns compression off. It stays off until
     * setCompressEnabled(true) is called again.
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
        if (connectionState == STATE_CONNECTING) {
            setCompressEnabled(false);
        }
    }

    /**
     * Replaces the contents of the clientRoutes field with the parsed entries.
     */
    public void parseClientRoutes(String routesVal) {
        // Parses into a separate list and then copies the entries in order into the existing
        // field. Code holding the list from getClientRoutes then sees the new entries.
        List clientRoutes = RouteEntry.parseRoutes(routesVal);
        this.clientRoutes.clear();
        int routeSize = clientRoutes.size();
        for (int i = 0; i < routeSize; i++) {
            ((List) this.clientRoutes).add(clientRoutes.get(i));
        }
    }

    /**
     * Returns the live list, which the route table edits in place.
     */
    public List<RouteEntry> getClientRoutes() {
        return clientRoutes;
    }

    public List<RouteEntry> getRoutes() {
        return routes;
    }

    public List<Endpoint> getListeners() {
        return listeners;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Keeps the given Properties and rebuilds the listener list from the multiListener property.
     * When that property is absent, the default is one UDP listener on port 25000.
     */
    public void loadListeners(Properties properties) {
        this.properties = properties;
        List listenerConfigs = Endpoint.parseEndpoints(properties
                .getProperty("multiListener",
                        "protocol=udp,port=25000"));
        // Clears first, so calling this again replaces the listeners instead of adding to them.
        listeners.clear();
        Iterator iterator = listenerConfigs.iterator();
        while (iterator.hasNext()) {
            Endpoint host = (Endpoint) iterator.next();
            // Client mode keeps every parsed endpoint. In any other mode the protocol is checked
            // against the feature flags.
            if (isClientMode()) {
                ((List) listeners).add(host);
            } else {
                // Protocol names are compared ignoring case. "tcp" is dropped when TCP is
                // disabled, and "tcp(ssl/tls)" is dropped when TCP over SSL/TLS is disabled; any
                // other protocol is always kept.
                if ((host.getProtocol().equalsIgnoreCase("tcp") && !FeatureFlags
                        .getInstance().isTcpEnabled())
                        || (host.getProtocol().equalsIgnoreCase(
                                "tcp(ssl/tls)") && !FeatureFlags.getInstance()
                                .isTcpSslEnabled())) {
                    continue;
                }
                ((List) listeners).add(host);
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only 1 counts as client mode and only 0 as server mode; any other value makes both checks
     * false.
     */
    public boolean isClientMode() {
        return mode == 1;
    }

    public boolean isServerMode() {
        return mode == 0;
    }

    public boolean isPipeEnabled() {
        return pipeEnabled;
    }

    public void setPipeEnabled(boolean pipeEnabled) {
        this.pipeEnabled = pipeEnabled;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    /**
     * Returns the user only in client mode; in any other mode the result is null even though the
     * field is set.
     */
    public User getCurrentUser() {
        return currentUser == null ? null : isClientMode() ? currentUser
                : null;
    }

    public void removeUserName(String userName) {
        userNames.removeElement(userName);
    }

    /**
     * Duplicates are ignored, so each name appears at most once, in the order first added.
     */
    public void addUserName(String userName) {
        if (!userNames.contains(userName)) {
            userNames.addElement(userName);
        }
    }

    /**
     * Passes each stored name, in insertion order, to CommandRunner.run with false as the second
     * argument.
     */
    public void applyUserNames() {
        int size = userNames.size();
        for (int i = 0; i < size; i++) {
            String userName = (String) userNames.elementAt(i);

            CommandRunner.run(userName, false);

        }
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isUsbKeyEnabled() {
        return ConfigManager.getBoolean("usbKey", false);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isSwitchEnabled() {
        return switchEnabled;
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        this.switchEnabled = switchEnabled;
    }

    /**
     * Reads the setting on the first call only. That same first call also sets forceUpgrade, so
     * isForceUpgrade returns its initial true until getMinClientVersion has run once.
     */
    public String getMinClientVersion() {
        if (minClientVersion == null) {
            forceUpgrade = ConfigManager.getBoolean(
                    "forceClientUpgradeBeforeLogin", false);

            // When minClientVersion is not configured, the fallback is the versionNumber entry
            // from the about messages.
            minClientVersion = ConfigManager.getValueOrDefault(
                    "minClientVersion",
                    Messages.lookup("about", "versionNumber"));
        }
        return minClientVersion;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    /**
     * Set when the user agrees to replace a login of the same account that is still active.
     */
    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public long getLastHeartbeat() {
        return lastHeartbeat;
    }

    public void setLastHeartbeat(long lastHeartbeat) {
        this.lastHeartbeat = lastHeartbeat;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    /**
     * The first call replaces the sentinel with the largeScaleThreshold setting, which defaults to
     * 100; later calls return the cached value.
     */
    public int getLargeScaleThreshold() {
        if (cachedLargeScaleThreshold == 101) {
            cachedLargeScaleThreshold = ConfigManager.getInt(
                    "largeScaleThreshold", 100);

        }
        return cachedLargeScaleThreshold;
    }

    public boolean isCluster() {
        return ConfigManager.getBoolean("cluster", false);
    }

    public boolean isClusterPeer() {
        return clusterPeer;
    }

    public void setClusterPeer(boolean cluster) {
        clusterPeer = cluster;
    }

    public PeerInfo getLocalPeer() {
        return localPeer;
    }

    public void setLocalPeer(PeerInfo localPeer) {
        this.localPeer = localPeer;
    }

    /**
     * These fields are declared after the methods but are still set when the instance is
     * constructed.
     */
    private long lastHeartbeat = 0;
    private long lastSeenTime = 0;
    private long retryDelay = 0;
    private String authType = "basic";
    private boolean sslEnabled = true;
    /**
     * 1000 * 60 * 10 = 600000.
     */
    private long sessionTimeout = 1000 * 60 * 10;

    private String dnsServer = "0";

    /**
     * Starts as STATE_IDLE (0). setConnectionState is the only shown method that changes it.
     */
    private int connectionState = STATE_IDLE;

}
