/*
 * Serialises one resource record as its owner name, a 10-byte fixed part and its rdata.
 */
package dns.server;

import java.nio.ByteBuffer;

/**
 * A resource record of class IN as it goes into a message (RFC 1035 4.1.3).
 */
public class DnsResourceRecord {

    private final String name;

    private final int type;

    private final int ttl;

    private final byte[] rdata;

    public DnsResourceRecord(String name, int type, int ttl, byte[] rdata) {
        this.name = name;
        this.type = type;
        this.ttl = ttl;
        this.rdata = rdata;
    }

    public byte[] toWire() {
        ByteBuffer fixed = ByteBuffer.allocate(10);
        // Writes TYPE, CLASS 1 (IN), TTL and RDLENGTH. For example, "a.example" (11 bytes) with 4
        // bytes of rdata gives 25 bytes in all. The name is always written in full and never
        // compressed.
        fixed.putShort((short) type).putShort((short) 1).putInt(ttl).putShort((short) rdata.length);
        return DnsUtil.concat(DnsUtil.concat(DnsUtil.encodeDomainName(name), fixed.array()), rdata);
    }

    public String toString() {
        return "RR: name = " + name + ", type = " + type + ", TTL = " + ttl + ", rdata = " + DnsUtil.toHexDump(rdata);
    }
}
