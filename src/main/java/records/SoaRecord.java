package records;

import dns.server.DnsUtil;

/**
 * An SOA record.
 */
public class SoaRecord extends Record {
    private String domain;
    private String server;
    private String contact;
    private int serial;
    private int refresh;
    private int retry;
    private int expire;
    private int minimum;

    /**
     * Constructor.
     * @param domain   domain name
     * @param server   name server
     * @param contact  e-mail contact
     * @param serial   zone file version
     * @param refresh  refresh interval
     * @param retry    recheck interval
     * @param expire   expiration time
     * @param minimum  TTL
     */
    public SoaRecord (String domain, String server, String contact,
                      int serial, int refresh, int retry, int expire, int minimum) {
        // 6 is the DNS type code for SOA. The record TTL is always 0 here, and minimum is kept as
        // its own field.
        super(6, 0);
        this.domain   = domain;
        this.server   = server;
        this.contact  = contact;
        this.serial   = serial;
        this.refresh  = refresh;
        this.retry    = retry;
        this.expire   = expire;
        this.minimum  = minimum;
    }

    /**
     * Return minimum TTL of all records in the zone.
     * @return   minimum TTL
     */
    public int getMinimum() {
        // This returns the SOA minimum field, not getTtl(), which is always 0 for this record.
        return minimum;
    }

    /**
     * Return a string representation of the object.
     * @return a string representation of the object
     */
    public String toString() {
        String ret = "SOA:  ";
        ret += "domain = " + domain;
        ret += ", server = " + server;
        ret += ", contact = " + contact;
        ret += ", serial = " + serial;
        ret += ", refresh = " + refresh;
        ret += ", retry = " + retry;
        ret += ", expire = " + expire;
        ret += ", minimum = " + minimum;
        ret += ", " + super.toString();
        return ret;
    }

    /**
     * Return the byte array representing the RDATA section of the record.
     * @return the RDATA section byte array
     */
    @Override
    public byte[] toBytes() {
        byte[] b;
        // Each step appends to the previous array, so the statement order is the wire order:
        // server, contact, serial, refresh, retry, expire, minimum. The domain is not part of the
        // RDATA; it is only used by toString.
        b = DnsUtil.concat(DnsUtil.encodeDomainName(server), DnsUtil.encodeDomainName(contact));
        b = DnsUtil.concat(b, DnsUtil.intToBytes(serial));
        b = DnsUtil.concat(b, DnsUtil.intToBytes(refresh));
        b = DnsUtil.concat(b, DnsUtil.intToBytes(retry));
        b = DnsUtil.concat(b, DnsUtil.intToBytes(expire));
        b = DnsUtil.concat(b, DnsUtil.intToBytes(minimum));
        return b;
    }


}
