/*
 * Holds the single DNS server: a table of zones keyed by origin and the listener threads it starts
 * and stops. Each listener is given this manager.
 */
package dns.server;

import java.util.Hashtable;

import app.dns.ListenerThread;
import app.dns.MulticastListener;
import app.dns.TcpListener;
import app.dns.UdpListener;

import com.elviro.vpn.common.ConfigManager;

import dns.Zone;

/**
 * The DNS server: the zones it answers for and the listeners that take the queries (UDP and TCP
 * on the port of the setting vdnsPort, 53 if it is unset, and the mDNS group).
 */
public class ZoneManager {

    private static ZoneManager instance;

    /** Origin to zone. */
    private final Hashtable zones = new Hashtable();

    private ListenerThread[] listeners = new ListenerThread[0];

    public static synchronized ZoneManager getInstance() {
        if (instance == null) {
            instance = new ZoneManager();
        }
        return instance;
    }

    /** A zone replaces the one of the same origin. */
    public void addZone(Zone zone) {
        // Keyed by getOrigin, which Zone lower-cases, so it matches the lower-cased lookup in
        // findZone.
        zones.put(zone.getOrigin(), zone);
    }

    /**
     * @return the zone whose origin is the longest one that ends the name, or null
     */
    public Zone findZone(String name) {
        String suffix = name.toLowerCase();
        while (true) {
            Zone zone = (Zone) zones.get(suffix);
            int dot = suffix.indexOf('.');
            if (zone != null || dot < 0) {
                return zone;
            }
            suffix = suffix.substring(dot + 1);
        }
    }

    public int getPort() {
        return ConfigManager.getInt("vdnsPort", 53);
    }

    public synchronized void start() {
        // Each call creates and starts a new set of listener threads.
        listeners = new ListenerThread[] { new UdpListener(this), new TcpListener(this), new MulticastListener(this) };
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].start();
        }
    }

    public synchronized void stop() {
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].shutdown();
        }
        // Emptied so that a second stop without a start shuts nothing down again.
        listeners = new ListenerThread[0];
    }
}
