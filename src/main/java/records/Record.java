package records;

/**
 * Super class for all DNS records.
 */
public abstract class Record {
    /**
     * The type code and TTL are set once in the constructor and have no setters. Each subclass
     * passes its own DNS type code, and the constructor is package-private.
     */
    private int type;
    private int ttl;

    /**
     * Constructor.
     * @param type     record type
     * @param ttl      TTL
     */
    Record (int type, int ttl) {
        this.type = type;
        this.ttl  = ttl;
    }

    /**
     * Return the byte array representing the RDATA section of the record.
     * @return the RDATA byte array
     */
    abstract public byte[] toBytes();

    /**
     * Return the type of the record.
     * @return the type of the record
     */
    public int getType() {
        return type;
    }

    /**
     * Return the TTL.
     * @return the TTL
     */
    public int getTtl() {
        return ttl;
    }

    /**
     * Return a string representation of the object.
     * @return a string representation of the object
     */
    public String toString() {
        return "type = " + type + ", TTL = " + ttl;
    }
}
