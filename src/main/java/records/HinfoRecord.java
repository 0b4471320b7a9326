package records;

import dns.server.DnsUtil;

/**
 * An HINFO record.
 */
public class HinfoRecord extends Record {
    private String cpu;
    private String os;

    /**
     * Constructor.
     * @param ttl    TTL
     * @param cpu    CPU information
     * @param os     OS information
     */
    public HinfoRecord (int ttl, String cpu, String os) {
        // 13 is the DNS type code for HINFO.
        super(13, ttl);
        this.cpu = cpu;
        this.os  = os;
    }

    /**
     * Return a string representation of the object.
     * @return a string representation of the object
     */
    public String toString() {
        return "HINFO: CPU = " + cpu + ", OS = " + os + ", " + super.toString();
    }

    /**
     * Return the byte array representing the RDATA section of the record.
     * @return the RDATA section byte array
     */
    @Override
    public byte[] toBytes() {
        // The HINFO RDATA is two character strings, CPU first and then OS. Swapping them changes
        // what the receiver reads as each field.
        return DnsUtil.concat(
                DnsUtil.encodeCharString(cpu),
                DnsUtil.encodeCharString(os));
    }
}
