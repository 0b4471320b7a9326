/*
 * Bridges stored proxy settings and the UI. loadInstances rebuilds each instance from its id and
 * attributes. The id, made from type and index, is also the key for starting, stopping and
 * querying the running server through AppLifecycle. The setters change only this object; nothing
 * here writes them back.
 */
package app.proxy;

import app.server.AccessControlServer;
import app.util.IntParser;

import config.AppLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * One proxy instance of the proxy centre, as its settings in AppLifecycle describe it. A new one
 * has index -1 until it is saved.
 */
public class ProxyInstance {

    /** The types in the order of their codes (ProxyEditDialog's type list). */
    public static final String[] TYPES = { "http_proxy", "tcp_proxy", "udp_proxy", "dns_proxy", "socks",
            "ftp_proxy", "telnet_proxy", "pop3" };

    /** Their message keys in the "proxy" bundle. */
    public static final String[] TYPE_KEYS = { "webProxy", "tcpTrans", "udpTrans", "dnsProxy", "socks", "ftpProxy",
            "telnetProxy", "POP3" };

    /**
     * Matched to TYPES by position, as TYPE_KEYS is; a new type needs an entry in all three
     * arrays.
     */
    private static final int[] DEFAULT_PORTS = { 8080, 8888, 8888, 53, 1080, 21, 23, 110 };

    private String type = TYPES[0];
    private int index = -1;
    private String name = "";
    private int listenPort = 0;
    private String listenAddr = "";
    private boolean listenAllAddr = false;
    private String remoteHost = "";
    private int remotePort = 0;
    private boolean needAuth = false;

    /** The instances in AppLifecycle's settings. */
    public static List<ProxyInstance> loadInstances() {
        List<ProxyInstance> list = new ArrayList<ProxyInstance>();
        for (String id : AppLifecycle.getInstanceIds()) {
            ProxyInstance proxy = new ProxyInstance();
            // Ids have the form "type(index)", for example "socks(2)" gives type "socks" and index
            // 2; a non-numeric index becomes -1.
            proxy.type = id.substring(0, id.indexOf('('));
            proxy.index = IntParser.parseInt(id.substring(id.indexOf('(') + 1, id.length() - 1), -1);
            // Without a stored name, the id itself, such as "socks(2)", serves as the name.
            proxy.name = value(id, "serverName", id);
            proxy.listenPort = IntParser.parseInt(value(id, "listenPort", "0"), 0);
            proxy.listenAddr = value(id, "listenAddr", "");
            // A missing mode counts as "1", so an instance listens on all addresses unless
            // "listenAddrMode" says otherwise.
            proxy.listenAllAddr = value(id, "listenAddrMode", "1").equals("1");
            proxy.remoteHost = value(id, "remoteHost", "");
            proxy.remotePort = IntParser.parseInt(value(id, "remotePort", "0"), 0);
            // Only the exact text "true" enables authentication.
            proxy.needAuth = value(id, "needAuth", "false").equals("true");
            list.add(proxy);
        }
        return list;
    }

    private static String value(String id, String key, String defaultValue) {
        String value = AppLifecycle.getAttribute(id, key);
        // Blank or whitespace-only values fall back to the default; others are returned trimmed.
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }

    public String getInstanceId() {
        return type + "(" + index + ")";
    }

    public boolean isRunning() {
        AccessControlServer server = AppLifecycle.getServer(getInstanceId());
        // False when AppLifecycle has no server under this id, as for a new instance with index
        // -1.
        return server != null && server.isActive();
    }

    /** Starts or stops the instance's server. */
    public void setRunning(boolean running) {
        if (running) {
            AppLifecycle.start(getInstanceId());
        } else {
            AppLifecycle.stop(getInstanceId());
        }
    }

    public int getTypeCode() {
        // An unknown type maps to code 0, so it shows the first type's label and uses port 8080.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    public void setTypeByCode(int code) {
        // A code outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        type = TYPES[code];
    }

    public String getType() {
        return type;
    }

    public int getDefaultPort() {
        return DEFAULT_PORTS[getTypeCode()];
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public String getListenAddr() {
        return listenAddr;
    }

    public void setListenAddr(String listenAddr) {
        this.listenAddr = listenAddr;
    }

    public boolean isListenAllAddr() {
        return listenAllAddr;
    }

    public void setListenAllAddr(boolean listenAllAddr) {
        this.listenAllAddr = listenAllAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public boolean isNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }
}
