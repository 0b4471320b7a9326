package records;

import dns.server.DnsUtil;

/**
 * Super class to be extended by record types with one host field.
 */
public class HostRecord extends Record {
    /**
     * The host is sent as a domain name through the inherited toBytes, so subclasses that do not
     * override it encode it that way.
     */
    private String host;

    /**
     * Constructor.
     * @param type  record type
     * @param ttl   TTL
     * @param host  host address
     */
    public HostRecord (int type, int ttl, String host) {
        // The type code comes from the subclass; this class adds no type code of its own.
        super(type, ttl);
        this.host = host;
    }

    /**
     * Return a string representation of the object.
     * @return a string representation of the object
     */
    public String toString() {
        return "HOST: host = " + host + ", " + super.toString();
    }

    /**
     * Return the byte array representing the RDATA section of the record.
     * @return the RDATA section byte array
     */
    @Override
    public byte[] toBytes() {
        return DnsUtil.encodeDomainName(host);
    }
}
