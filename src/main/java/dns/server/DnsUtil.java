/*
 * Static byte-level helpers that the DNS server classes use to read header fields and to build
 * names, strings, addresses and records in wire form.
 */
package dns.server;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.elviro.common.ByteUtils;

/**
 * Encoders of the DNS wire format (RFC 1035): numbers are big-endian, a domain name is a sequence
 * of length-prefixed labels ended by a zero byte, a character string is one length byte and the
 * text.
 */
public class DnsUtil {

    public static byte[] concat(byte[] a, byte[] b) {
        return ByteUtils.concat(a, b);
    }

    /**
     * @param n 1 for the lowest byte of value, 2 for the next one, and so on
     */
    public static byte extractByte(int value, int n) {
        // For example, 0x1234 with n 1 gives 0x34, and with n 2 gives 0x12.
        return (byte) (value >>> (8 * (n - 1)));
    }

    public static int toUnsignedShort(byte high, byte low) {
        // Masking stops sign extension, so the bytes 0xFF and 0x01 give 65281 rather than a
        // negative number.
        return ((high & 0xff) << 8) | (low & 0xff);
    }

    public static byte[] intToBytes(int value) {
        return ByteUtils.intToBytesBE(value);
    }

    /** A dotted IPv4 address as its four bytes. */
    public static byte[] ipv4ToBytes(String address) {
        String[] parts = address.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            // Each part is parsed and narrowed, so 255 becomes the byte -1. Only the first four
            // parts are read, and fewer than four throws ArrayIndexOutOfBoundsException.
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    /** A literal IPv4 or IPv6 address as its bytes. */
    public static byte[] parseAddress(String address) {
        try {
            return InetAddress.getByName(address).getAddress();
        } catch (UnknownHostException e) {
            // An address that can't be resolved becomes an unchecked exception whose message is
            // the address text.
            throw new IllegalArgumentException(address, e);
        }
    }

    public static byte[] encodeCharString(String text) {
        // ISO-8859-1 gives one byte per character, so the length byte equals the character count.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return concat(new byte[] { (byte) bytes.length }, bytes);
    }

    /** "a.example" (a trailing dot or none) as 1 'a' 7 'example' 0. */
    public static byte[] encodeDomainName(String name) {
        byte[] wire = new byte[0];
        for (String label : name.split("\\.")) {
            // Empty labels are skipped, so a trailing dot adds nothing, and every name still ends
            // with the one zero byte appended below.
            if (label.length() > 0) {
                wire = concat(wire, encodeCharString(label));
            }
        }
        return concat(wire, new byte[1]);
    }

    public static String toHexDump(byte[] data) {
        return ByteUtils.toHex(data, " ");
    }

    public static String describePacket(DatagramPacket packet) {
        // Dumps only the received part of the buffer, from its offset for its length, after the
        // sender's address and port.
        return packet.getAddress() + ":" + packet.getPort() + " "
                + toHexDump(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
    }
}
