package records;

import dns.server.DnsUtil;

/**
 * An MX record.
 */
public class MxRecord extends Record {
    private String host;
    private int preference;

    /**
     * Constructor.
     * @param ttl         TTL
     * @param host        mail host
     * @param preference  MX's relative preference
     */
    public MxRecord (int ttl, String host, int preference) {
        // 15 is the DNS type code for MX.
        super(15, ttl);
        this.host       = host;
        this.preference = preference;
    }

    /**
     * Return a string representation of the object.
     * @return a string representation of the object
     */
    public String toString() {
        return "MX: host = " + host + ", preference = " + preference + ", " + super.toString();
    }

    /**
     * Return the byte array representing the RDATA section of the record.
     * @return the RDATA section byte array
     */
    @Override
    public byte[] toBytes() {
        // The MX RDATA is a two-byte preference followed by the encoded host name, so the
        // preference bytes must come first.
        byte[] b = new byte[2];
        b[0] = DnsUtil.extractByte(preference, 2);
        b[1] = DnsUtil.extractByte(preference, 1);
        return DnsUtil.concat(b, DnsUtil.encodeDomainName(host));
    }
}
