/*
 * Parses the question section of a DNS query into names and types, and keeps its header and
 * questions as the start of the reply. The server copies the message, sets flags, rcode and answer
 * count on the copy, then appends answer bytes after the question section.
 */
package dns.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A DNS message (RFC 1035 4.1). response holds the 12-byte header and the question section of a
 * query; a reply is made from a copy by setting the header's flags and counts and appending the
 * answer records.
 */
public class DnsMessage {

    protected byte[] response;

    private String[] names;

    private int[] types;

    /**
     * Parses a received query. Its authority and additional records (an EDNS option, say) are not
     * kept, and the flags that only a server sets start cleared.
     */
    public DnsMessage(byte[] data) {
        // QDCOUNT, the number of questions, is in bytes 4 and 5 of the header.
        int count = DnsUtil.toUnsignedShort(data[4], data[5]);
        names = new String[count];
        types = new int[count];
        int pos = 12;
        for (int i = 0; i < count; i++) {
            StringBuilder name = new StringBuilder();
            for (int len = data[pos++] & 0xff; len > 0; len = data[pos++] & 0xff) {
                if (name.length() > 0) {
                    name.append('.');
                }
                name.append(new String(data, pos, len, StandardCharsets.ISO_8859_1));
                pos += len;
            }
            names[i] = name.toString();
            types[i] = DnsUtil.toUnsignedShort(data[pos], data[pos + 1]);
            // QTYPE and QCLASS
            pos += 4;
        }
        // The copy ends after the last question, so any answer, authority or additional sections
        // of the query are dropped.
        response = Arrays.copyOf(data, pos);
        // RA, Z, AD, CD and RCODE; NSCOUNT and ARCOUNT
        response[3] = 0;
        Arrays.fill(response, 8, 12, (byte) 0);
    }

    public DnsMessage(DnsMessage message) {
        // The bytes are cloned, so flags set on the copy leave the original untouched; the name
        // and type arrays are shared.
        this.response = message.response.clone();
        this.names = message.names;
        this.types = message.types;
    }

    /** The names asked for, without a trailing dot. */
    public String[] getNames() {
        return names;
    }

    /** The record types asked for, one per name. */
    public int[] getTypes() {
        return types;
    }

    public void setResponse(boolean on) {
        setFlag(2, 0x80, on);
    }

    public void setAuthoritative(boolean on) {
        setFlag(2, 0x04, on);
    }

    public void setTruncated(boolean on) {
        setFlag(2, 0x02, on);
    }

    public void setRecursionAvailable(boolean on) {
        setFlag(3, 0x80, on);
    }

    public void setRcode(int rcode) {
        // Keeps the high nibble (RA and Z) and replaces the low four bits. For example, rcode 3 on
        // byte 0x80 gives 0x83.
        response[3] = (byte) ((response[3] & 0xf0) | (rcode & 0x0f));
    }

    public void setAnswerCount(int count) {
        // Writes ANCOUNT big-endian, so 258 gives the bytes 0x01 and 0x02.
        response[6] = DnsUtil.extractByte(count, 2);
        response[7] = DnsUtil.extractByte(count, 1);
    }

    private void setFlag(int index, int mask, boolean on) {
        response[index] = (byte) (on ? response[index] | mask : response[index] & ~mask);
    }
}
