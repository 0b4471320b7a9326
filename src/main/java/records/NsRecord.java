package records;

/**
 * An NS record.
 */
public class NsRecord extends HostRecord {

    /**
     * Constructor.
     * @param ttl     TTL
     * @param host    host
     */
    public NsRecord (int ttl, String host) {
        // 2 is the DNS type code for NS; the RDATA is the encoded host name.
        super(2, ttl, host);
    }

}
