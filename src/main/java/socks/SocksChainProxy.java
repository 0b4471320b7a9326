/*
 * Parses one SOCKS chain entry into a SOCKS 4 or 5 proxy object of the library and keeps the entry
 * text for display. parse checks the port and version, then builds the proxy. chainTo links one
 * parsed entry behind another so that connections pass through the whole chain.
 */
package socks;

import java.net.UnknownHostException;
import java.util.Vector;

import app.util.IntParser;

/**
 * One entry of a SOCKS proxy chain, written "host(port:version:user/password)": a SOCKS 4 or 5
 * proxy of the served SOCKS library, reached through the entry it is chained to.
 */
public class SocksChainProxy {

    /**
     * The library object handed to SocksSocket and to other entries in chainTo.
     */
    private final CProxy proxy;

    /**
     * The entry exactly as given, returned by toString.
     */
    private final String entry;

    private SocksChainProxy(CProxy proxy, String entry) {
        this.proxy = proxy;
        this.entry = entry;
    }

    /**
     * Port 1080 and version 5 when left out; a version 5 entry with a user and password offers
     * user/password authentication. Returns null for an entry that can't be parsed or resolved.
     */
    public static SocksChainProxy parse(String entry) {
        Vector fields = IntParser.splitFields(entry);
        // An entry that can't be split, or whose host field is empty, gives null.
        if (fields == null || ((String) fields.get(0)).length() == 0) {
            return null;
        }
        Object[] f = IntParser.toFieldArray(fields, 5, true);
        String host = (String) f[0];
        // An empty field takes the default, so "h()" gives port 1080 and version 5, and
        // "h(1081:4)" gives port 1081 and version 4. A port that is not a number becomes -1 and is
        // refused below.
        int port = f[1].equals("") ? 1080 : IntParser.parseInt((String) f[1], -1);
        int version = f[2].equals("") ? 5 : IntParser.parseInt((String) f[2], -1);
        // Only a positive port and version 4 or 5 get through; "h(1080:6)" returns null.
        if (port <= 0 || (version != 4 && version != 5)) {
            return null;
        }
        try {
            if (version == 4) {
                // SOCKS 4 has no password, so only the user field goes to the proxy.
                return new SocksChainProxy(new Socks4Proxy(host, port, (String) f[3]), entry);
            }
            Socks5Proxy proxy = new Socks5Proxy(host, port);
            // Without a user, the version 5 proxy keeps the library's default authentication.
            if (!f[3].equals("")) {
                proxy.setAuthenticationMethod(UserPasswordAuthentication.METHOD_ID,
                        new UserPasswordAuthentication((String) f[3], (String) f[4]));
            }
            return new SocksChainProxy(proxy, entry);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** This proxy is reached through the given one. */
    public void chainTo(SocksChainProxy previous) {
        // Links the library objects themselves, so the order of chainTo calls sets the route.
        proxy.setChainProxy(previous.proxy);
    }

    /**
     * The served library opens its sockets with the system's connect timeout and takes no other,
     * so the value is not used.
     */
    public void setConnectTimeout(int connectTimeout) {
    }

    /** The library's proxy, for its SocksSocket. */
    public CProxy getProxy() {
        return proxy;
    }

    @Override
    public String toString() {
        return entry;
    }
}
