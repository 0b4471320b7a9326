/*
 * Parses a ";"-separated proxy list into WeightedEvents of weight 1 and puts them into an
 * EventSelector. Entries become SocksChainProxy objects when socks is set, and HostEntry objects
 * otherwise. Entries that don't parse are left out.
 */
package tunnel;

import java.util.Vector;

import app.util.IntParser;
import net.HostEntry;
import random.events.EventSelector;
import random.events.WeightedEvent;
import socks.SocksChainProxy;

/**
 * Fills an EventSelector with the cascade proxies of an instance, ";"-separated entries written
 * "host(port)" (or SOCKS chain entries "host(port:version:user/password)"), all with weight 1.
 */
public class CascadeProxyLoader {

    /** Every caller passes 0; the loader keeps no state. */
    public CascadeProxyLoader(int mode) {
    }

    /** Refills the selector and clears its lock, so it is not reloaded again until locked. */
    public void loadProxies(EventSelector selector, String proxies, boolean socks) {
        // Old entries are removed first, so a list with nothing valid leaves the selector empty.
        selector.clearEvents();
        if (proxies != null) {
            for (String entry : proxies.split(";")) {
                Object proxy = null;
                if (socks) {
                    // SocksChainProxy.parse returns null for a bad entry, so that entry is skipped
                    // below.
                    proxy = SocksChainProxy.parse(entry);
                } else if (entry.trim().length() > 0) {
                    Vector fields = IntParser.splitFields(entry);
                    // "h(8080)" gives HostEntry h with port 8080. A port that is not a number
                    // falls back to 80, and an entry with no port field is skipped.
                    if (fields != null && fields.size() > 1) {
                        proxy = new HostEntry((String) fields.get(0), IntParser.parseInt((String) fields.get(1), 80));
                    }
                }
                if (proxy != null) {
                    selector.addEvent(new WeightedEvent(proxy, 1.0));
                }
            }
        }
        // Ranges are rebuilt after all entries are added, so selection matches the new list.
        selector.rebuildRanges();
        selector.setLocked(false);
    }

    /** Gives the proxy a new weight; the caller rebuilds the ranges. */
    public void setWeight(EventSelector selector, HostEntry proxy, double weight) {
        selector.setWeight(proxy, weight);
    }
}
