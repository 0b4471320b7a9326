package records;

/**
 * Super class to be extended by record types containing an IPv4 or IPv6 address.
 */
public abstract class AddressRecord extends Record {
    /**
     * This is protected so subclasses can convert it in their own toBytes. The string is only
     * parsed when the bytes are requested.
     */
    protected String address;

    /**
     * Constructor.
     * @param type     record type
     * @param ttl      TTL
     * @param address  IPv4 or IPv6 address
     */
    protected AddressRecord (int type, int ttl, String address) {
        super(type, ttl);
        this.address = address;
    }

    /**
     * Return a string representation of the object.
     * @return a string representation of the object
     */
    public String toString() {
        return "ADDR: address = " + address + ", " + super.toString();
    }
}
