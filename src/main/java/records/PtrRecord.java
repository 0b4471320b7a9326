package records;

/**
 *  A PTR record.
 */
public class PtrRecord extends HostRecord {

    /**
     * Constructor.
     * @param ttl     TTL
     * @param host    host
     */
    public PtrRecord (int ttl, String host) {
        // 12 is the DNS type code for PTR; the RDATA is the encoded host name.
        super(12, ttl, host);
    }

}
