/*
 * Holds one attribute-value pair: a 6-byte header (a flags-and-length word, then vendor id, then
 * type) followed by an optional value. A pair is either parsed from a byte array by the
 * three-argument constructor or built through the create factories, and toBytes writes it back.
 * The length field always counts the 6 header bytes plus the value, and every value setter
 * recomputes it. toBytes sizes its array from length and copies length - 6 value bytes. The typed
 * getters decode the big-endian value on first use and cache the result.
 */
package pptp.avp;

import com.elviro.common.ByteUtils;

/**
 * Represent a PPTP AVP(Attribute Value Pairs).
 */
public class Avp
{
    /**
     * Raw first word as read by the parsing constructor. Only that constructor and setHeader set
     * it, so hasFlag sees 0 on pairs built by the factories.
     */
    private short header;
    private boolean mandatory = true;
    private static short MANDATORY_BIT = (short) 0x8000;
    private boolean hidden = false;
    private static short HIDDEN_BIT = 0x4000;
    private short length;
    /**
     * Keeps the low ten bits of the header, so a parsed length is at most 1023.
     */
    private static short LENGTH_MASK = 0x03ff;
    private short vendorId = 0;
    private short type;
    private byte[] value;
    /**
     * -1 marks a value not yet decoded. A value that really decodes to -1 is therefore decoded
     * again on every call.
     */
    private short shortValue = -1;
    private int intValue = -1;
    private String stringValue = null;

    // Constructor for whole avp with type ,length, value and so on
    public Avp(final byte[] bytes, final int offset, final int count)
    {
        // Reads three big-endian words at offset, offset + 2 and offset + 4. Example: header
        // 0x8014 gives mandatory true, hidden false and length 20, so the value is the 14 bytes
        // starting at offset + 6.
        this.header = ByteUtils.bytesToShortBEAt(bytes, offset);
        this.mandatory = hasFlag(MANDATORY_BIT);
        this.hidden = hasFlag(HIDDEN_BIT);
        this.length = (short) (header & LENGTH_MASK);
        this.vendorId = ByteUtils.bytesToShortBEAt(bytes, offset + 2);
        this.type = ByteUtils.bytesToShortBEAt(bytes, offset + 4);

        // A length of 6 or less is a header-only pair, and value stays null.
        if (length > 6)
        {
            this.value = ByteUtils.copyRange(bytes, offset + 6, length - 6);
        }
    }

    public Avp()
    {
    }

    public static Avp createShort(final short type,
            final short shortValue, final boolean mandatory)
    {
        // The short becomes 2 big-endian bytes, so the resulting length is 8; createInt likewise
        // gives 4 bytes and length 10.
        return Avp.createBytes(type,
                ByteUtils.shortToBytesBE(shortValue), mandatory);
    }

    public static Avp createInt(final short type,
            final int intValue, final boolean mandatory)
    {
        return Avp.createBytes(type,
                ByteUtils.intToBytesBE(intValue), mandatory);
    }

    public static Avp createString(final short type,
            final String stringValue, final boolean mandatory)
    {
        // getBytes uses the platform default charset, so for non-ASCII text the encoded length
        // depends on that charset.
        return Avp.createBytes(type, stringValue.getBytes(), mandatory);
    }

    // Create avp for the type
    public static Avp createBytes(final short type,
        final byte[] bytes, final boolean mandatory)
    {
        // setValue must run here because it is what sets length; without it toBytes would build an
        // empty array.
        Avp avp = new Avp();
        avp.setMandatory(mandatory);
        avp.setValue(bytes);
        avp.setType(type);
        return avp;
    }

    public boolean hasFlag(short flag)
    {
        // True only when every bit of flag is set in header, not just any one of them.
        if ((header & flag) == flag)
        {
            return true;
        }
        return false;
    }

    // To buffer
    public byte[] toBytes()
    {
        // The array holds the header too, so it is length bytes long, not length - 6.
        final byte[] bytes = new byte[length];

        // header
        int len = mandatory ? MANDATORY_BIT | length : length;
        // The first word is length with the mandatory bit ORed in. For length 8 and mandatory true
        // it is 0x8008; for mandatory false it is 0x0008.
        System.arraycopy(ByteUtils.shortToBytesBE((short) len),
                0, bytes, 0, 2);

        // vendor id
        System.arraycopy(ByteUtils.shortToBytesBE(vendorId),
                0, bytes, 2, 2);

        // type
        System.arraycopy(ByteUtils.shortToBytesBE(type),
                0, bytes, 4, 2);

        // value
        if (length > 6)
        {
            // Requires value to hold at least length - 6 bytes. Every value setter keeps length
            // equal to value.length + 6, so this holds after any of them.
            System.arraycopy(value, 0, bytes, 6, length - 6);
        }

        return bytes;
    }

    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        buff.append("\n");
        buff.append("m:").append(mandatory).append(" ")
                .append("h:").append(hidden).append(" ")
                .append("l:").append(length);

        buff.append(" ").append("v:").append(vendorId);
        buff.append(" ").append("t:").append(AvpType.nameOf(type)).
                append("/").append(type);

        if (length > 6)
        {
            buff.append(" ").
                    append("value:").append(ByteUtils.toHex(value));

            // Besides hex, a 2-byte value is also shown as a short and a 4-byte value as an int.
            // Vendor and host names are shown as text.
            if (value.length == 2)
            {
                buff.append("/").append(ByteUtils.bytesToShortBEAt(value, 0));
            }

            if (value.length == 4)
            {
                buff.append("/").append(ByteUtils.bytesToIntBEAt(value, 0));
            }

            if (type == AvpType.VENDOR_NAME ||
                    type == AvpType.HOST_NAME)
            {
                buff.append("/").append(new String(value));
            }

        }
        return buff.toString();
    }

    // Getters and setters begin
    public short getHeader() {
        return header;
    }

    public void setHeader(short header) {
        this.header = header;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public short getVendorId() {
        return vendorId;
    }

    public void setVendorId(short vendorId) {
        this.vendorId = vendorId;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    // Get the byte array value for this type
    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
        // Reading value.length throws NullPointerException for a null array, and length is always
        // set to the array length plus 6.
        this.length = (short) (value.length + 6);
    }

    public short getShortValue()
    {
        if (shortValue == -1)
        {
            // Needs at least 2 value bytes, and only the first two are decoded.
            if (value.length < 2)
            {
                throw new RuntimeException(
                    "The data is less than 2 bytes, can't " +
                    "convert to short." );
            }

            shortValue = ByteUtils.bytesToShortBEAt(value, 0);
        }
        return shortValue;
    }

    public void setShortValue(short shortValue)
    {
        this.shortValue = shortValue;
        this.value = ByteUtils.shortToBytesBE(shortValue);
        this.length = (short) (value.length + 6);
    }

    public int getIntValue()
    {
        if (intValue == -1)
        {
            // Needs at least 4 value bytes, and only the first four are decoded.
            if (value.length < 4)
            {
                throw new RuntimeException(
                    "The data is less than 4 bytes, can't " +
                    "convert to int." );
            }

            intValue = ByteUtils.bytesToIntBEAt(value, 0);
        }
        return intValue;
    }

    public void setIntValue(final int intValue)
    {
        this.intValue = intValue;
        this.value = ByteUtils.intToBytesBE(intValue);
        this.length = (short) (value.length + 6);
    }

    public String getStringValue() {
        // Returns null while value is null. Otherwise it decodes with the default charset and
        // caches the string.
        if (stringValue == null && value != null)
        {
            stringValue = new String(value);
        }
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        this.value = stringValue.getBytes();
        this.length = (short) (value.length + 6);
    }

    // Getters and setters end
}
