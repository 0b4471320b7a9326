/*
 * Holds the DNS listener's bind address as static state and reports the not-found mode.
 */
package dns.server;

import java.net.InetAddress;

/**
 * Where the DNS server listens and how it treats a name it does not know.
 */
public class NetUtil {

    /**
     * Volatile, so an address set on one thread is seen by the listener threads that read it.
     */
    private static volatile InetAddress localAddress;

    /** The address the UDP listener binds to; null (all interfaces) until one is set. */
    public static InetAddress getBindAddress() {
        return localAddress;
    }

    public static void setLocalAddress(InetAddress address) {
        localAddress = address;
    }

    /**
     * Mode 2 would leave a name that is not found unanswered; no setting chooses it, so such a
     * name gets a name error.
     */
    public static int getMode() {
        return 0;
    }
}
