/*
 * Keeps one static, process-wide map from FlowKey to ForwardEntry, so any thread can record an
 * inner host with put and look it up with get.
 */
package app.nat;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pcap4j.util.MacAddress;

/**
 * The NAT flow table: for each flow the inner host (address, MAC) that replies are sent back to.
 */
public class ForwardEntry
{
    /**
     * A ConcurrentHashMap, so concurrent put and get need no outside lock. A null key or entry is
     * refused with a NullPointerException.
     */
    private static Map<FlowKey, ForwardEntry> table = new ConcurrentHashMap<FlowKey, ForwardEntry>();

    private InetAddress address;
    private MacAddress mac;
    private short port;
    private boolean active = true;
    private long timestamp = System.currentTimeMillis();

    public static ForwardEntry get(FlowKey key)
    {
        return table.get(key);
    }

    public static void put(FlowKey key, ForwardEntry entry)
    {
        // A second put for the same key replaces the earlier entry.
        table.put(key, entry);
    }

    /**
     * When the entry was made, in milliseconds.
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public void setAddress(InetAddress address)
    {
        this.address = address;
    }

    public MacAddress getMac()
    {
        return mac;
    }

    public void setMac(MacAddress mac)
    {
        this.mac = mac;
    }

    public void setPort(short port)
    {
        this.port = port;
    }
}
