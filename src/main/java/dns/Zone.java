/*
 * Stores a zone's records in a table that maps a full lower-case owner name to a Vector of
 * records, and answers lookups by name and record type. The constructor files the SOA under the
 * origin itself. addRecord turns a relative host into the full name before filing it, while
 * getRecords expects the full name already.
 */
package dns;

import java.util.Hashtable;
import java.util.Vector;

import records.Record;
import records.SoaRecord;

/**
 * A zone of the DNS server: the records under one origin, kept by owner name. Names are compared
 * in lower case and without a trailing dot, as DNS names are (RFC 1035 2.3.3).
 */
public class Zone {

    private final String origin;

    /** Owner name to the Vector of its records. */
    private final Hashtable names = new Hashtable();

    public Zone(String origin, SoaRecord soa) {
        this.origin = origin.toLowerCase();
        // Must run after origin is set, because fullName needs the origin to file the SOA.
        addRecord("", soa);
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * @param host name relative to the origin; "" is the origin itself
     */
    public synchronized void addRecord(String host, Record record) {
        String name = fullName(host);
        Vector records = (Vector) names.get(name);
        if (records == null) {
            records = new Vector();
            names.put(name, records);
        }
        // Records are appended with no duplicate check, so a record added twice is returned twice.
        records.add(record);
    }

    public synchronized void removeRecord(String host) {
        // Drops every record of that name, of every type; with "" this includes the SOA.
        names.remove(fullName(host));
    }

    /**
     * @return the records of the type under the (absolute) name, or null if there are none
     */
    public synchronized Vector getRecords(int type, String name) {
        Vector records = (Vector) names.get(name.toLowerCase());
        Vector found = new Vector();
        for (int i = 0; records != null && i < records.size(); i++) {
            if (((Record) records.elementAt(i)).getType() == type) {
                found.add(records.elementAt(i));
            }
        }
        // Null rather than an empty Vector, both when the name is unknown and when it has no
        // record of that type.
        return found.isEmpty() ? null : found;
    }

    private String fullName(String host) {
        return host.length() == 0 ? origin : (host + "." + origin).toLowerCase();
    }

    public synchronized String toString() {
        return "Zone " + origin + ": " + names;
    }
}
