package records;

/**
 * A TXT record.
 */
public class TxtRecord extends HostRecord {

    /**
     * Constructor.
     * @param ttl     TTL
     * @param host    host
     */
    public TxtRecord (int ttl, String host) {
        // 16 is the DNS type code for TXT; the RDATA comes from HostRecord.toBytes.
        super(16, ttl, host);
    }

}
