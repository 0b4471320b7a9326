package records;

import dns.server.DnsUtil;

/**
 * An A record.
 */
public class ARecord extends AddressRecord {

    /**
     * Constructor.
     * @param ttl     TTL
     * @param address IPv4 address
     */
    public ARecord (int ttl, String address) {
        // 1 is the DNS type code for A.
        super(1, ttl, address);
    }

    /**
     * Return the byte array representing the RDATA section of the record.
     * @return the RDATA byte array
     */
    @Override
    public byte[] toBytes() {
        // The RDATA is the IPv4 address converted by DnsUtil.ipv4ToBytes.
        return DnsUtil.ipv4ToBytes(address);
    }
}
