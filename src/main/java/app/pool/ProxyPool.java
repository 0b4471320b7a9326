/*
 * Round-robin selection over a host list, with the cursor guarded by the instance lock.
 */
package app.pool;

import java.util.Vector;

import net.HostEntry;

/**
 * A named, rotating list of hosts (HttpProxy's load-balance and pair-server lists).
 */
public class ProxyPool {

    private final Vector<HostEntry> hosts = new Vector<HostEntry>();

    private String name = "";

    private int position = 0;

    public void setName(String name) {
        this.name = name;
    }

    public int size() {
        return hosts.size();
    }

    /** The next host in turn, or null when the list is empty. */
    public synchronized HostEntry next() {
        if (hosts.isEmpty()) {
            return null;
        }
        // The cursor moves before reading, so with three hosts the calls return indexes 1, 2, 0, 1
        // and so on.
        position = (position + 1) % hosts.size();
        return hosts.get(position);
    }
}
