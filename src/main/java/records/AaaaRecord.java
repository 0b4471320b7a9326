package records;

import dns.server.DnsUtil;

/**
 * An AAAA record.
 */
public class AaaaRecord extends AddressRecord {

    /**
     * Constructor.
     * @param ttl       TTL
     * @param address   IPv6 address
     */
    public AaaaRecord (int ttl, String address) {
        // 28 is the DNS type code for AAAA.
        super(28, ttl, address);
    }

    /**
     * Return the byte array representing the RDATA section of the record.
     * @return RDATA section byte array
     */
    @Override
    public byte[] toBytes() {
        // The RDATA is the address bytes produced by DnsUtil.parseAddress from the stored string.
        return DnsUtil.parseAddress(address);
    }
}
