package records;

/**
 * A CName record.
 */
public class CNameRecord extends HostRecord {

    /**
     * Constructor.
     * @param ttl     TTL
     * @param host    host
     */
    public CNameRecord (int ttl, String host) {
        // 5 is the DNS type code for CNAME; the RDATA is the encoded host name.
        super(5, ttl, host);
    }

}
