/*
 * Static helpers for raw network work: reading and patching Ethernet/IPv4 frames held in byte
 * arrays, formatting and generating MAC addresses as hex, classifying InetAddress values, and
 * netmask arithmetic. Frame helpers take a buffer plus the offset of the Ethernet header and read
 * fixed positions past it, so they assume an untagged 14-byte Ethernet header followed by a
 * 20-byte IPv4 header. Hex output flows from appendHexByte through toHexBytes into toHexString and
 * randomMacString. Calls share no mutable state, only constants.
 */
package app.net3;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import org.apache.commons.net.util.SubnetUtils;

import com.elviro.common.ByteUtils;
import com.elviro.common.CommonUtils;

public class NetUtils {
    /**
     * 6 destination MAC bytes, 6 source MAC bytes and 2 EtherType bytes.
     */
    public static final int ETH_HEADER_SIZE = 14;
    public static final int HW_ADDRESS_LENGTH = 6;	//eth interface address length. its also the mac address length.
    public static final int ZERO_VALUE = 0;
    public static final int MAC_ADDRESS_LENGTH = 6;
    /**
     * The EtherType sits right after the two 6-byte MAC addresses.
     */
    public static final int ETHERTYPE_OFFSET = 12;
    public static final int IP_HEADER_OFFSET = 14;
    public static final int ETHERTYPE_IPV4 = 0x0800;
    public static final int IPV4_PACKET_LIMIT = 2048;
    public static final int ETHERTYPE_IPV6 = 0x86dd;
    public static final int ETHERTYPE_VLAN = 0x8100;

    // ICMP packet types for Pings
    private static final byte ICMP_ECHO_REQUEST_TYPE = 0x8;
    private static final byte ICMP_ECHO_REPLY_TYPE = 0x0;
    public static final byte[] IPV4_ETHERTYPE_BYTES = new byte[] { (byte) 0x08, (byte) 0x00 };
    public static final byte[] ARP_ETHERTYPE_BYTES = new byte[] { (byte) 0x08, (byte) 0x06 };

    // IP constants
    private static final byte UDP_PROTOCOL = 0x11;

    private static String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6",
            "7", "8", "9", "a", "b", "c", "d", "e", "f" };
    
    public static final byte[] MAGIC_BYTES = {1,0,94};

    /**
     * Only the two EtherType bytes at offset + 12 are compared with 0x08 0x06; length is not
     * consulted, so the caller must ensure the buffer reaches offset + 14.
     */
    public static boolean isArpPacket(byte[] packet, int offset, int length) {
        if (!ByteUtils.rangeEquals(ARP_ETHERTYPE_BYTES, 0, packet, offset + ETHERTYPE_OFFSET, 2)) {
            return false;
        }
        return true;
    }

    /**
     * Only the first byte is tested, so ff:ff:ff:ff:ff:ff returns true, and so does any address
     * starting with ff, such as ff:00:00:00:00:01.
     */
    public static boolean isBroadcast(byte[] mac) {
        if (mac[0] == (byte) 0xff) {
            return true;
        }

        return false;
    }

    /**
     * The first-byte test returns early on the common mismatch; otherwise ByteUtils.prefixEquals
     * decides over a length of 3. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static boolean hasMagicPrefix(byte[] data) {
        if (data[0] != 1) {
            return false;
        }
        if (!ByteUtils.prefixEquals(data, MAGIC_BYTES, 3)) {// 1,0,94 is the stamp
            return false;
        }
        return true;
    }

    /**
     * Expects twelve hex digits without separators and ignores characters past the twelfth; for
     * example "001122aabbcc" yields {0x00, 0x11, 0x22, 0xaa, 0xbb, 0xcc}. A colon-separated string
     * such as "00:11:..." fails in Integer.decode with NumberFormatException.
     */
    public static byte[] parseMacAddress(String macStr) throws Exception {
        if (macStr == null || macStr.length() < 12) {
            throw new Exception("the max string is error.the string is:/" + macStr + "/");
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            String str = macStr.substring(i * 2, i * 2 + 2);
            mac[i] = Integer.decode("0x" + str).byteValue();
        }
        return mac;
    }

    private static void appendHexByte(StringBuffer sb, byte i) {
        int high, low;

        // Java bytes are signed, so -1 becomes 255 before splitting into nibbles: 255 / 16 = 15
        // and 255 % 16 = 15, giving "ff".
        int intValue = (int) i;
        if (intValue < 0) {
            intValue = 256 + intValue;
        }

        high = (int) (intValue / 16);
        low = intValue % 16;

        sb.append(HEX_DIGITS[high]);
        sb.append(HEX_DIGITS[low]);
    }

    /**
     * Sleeps 1050 / pps milliseconds using integer division: pps = 100 sleeps 10 ms, and any pps
     * above 1050 sleeps 0 ms. An interrupt is swallowed, and the thread's interrupted flag stays
     * cleared.
     */
    static public final void throttle(int pps) {
        if (pps <= 0) {
            return;
        }
        
        // one second plus 5%, spread over the packets
        long throttleTime = 1050 / pps;

        try {
            Thread.sleep(throttleTime);
        } catch (InterruptedException iex) {
        }
    }

    /**
     * Produces uppercase hex with no separators, two characters per byte, so six bytes give twelve
     * characters.
     */
    public static String toHexString(byte[] data) {
        return new String(toHexBytes(data)).toUpperCase();
    }
    
    public static String randomMacString() {
        byte[] mac = new byte[6];
        Random random = new Random();
        random.nextBytes(mac);
        return toHexString(mac);        
    }
    
    public static byte[] randomMacBytes() {
        byte[] mac = new byte[6];
        Random random = new Random();
        random.nextBytes(mac);
        return mac;
    }
    
    /**
     * The first three bytes are overwritten with fixed values, so only the last three stay random;
     * the output is colon-separated uppercase, e.g. "00:58:98:1A:2B:3C". %02X on a negative byte
     * prints its unsigned value, so 0x98 shows as "98".
     */
    public static String randomMacWithPrefix() {
        byte[] mac = new byte[6];
        Random random = new Random();
        random.nextBytes(mac);
        mac[0] = 0;
        mac[1] = 0x58;
        mac[2] = (byte) 0x98;
        
        StringBuilder sb = new StringBuilder(18);
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(":");
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();        
    }

    /**
     * Returns the hex byte version of the given byte range.
     * 
     * @param src
     *            byte[]
     * @return byte[]
     */
    public static byte[] toHexBytes(byte[] src) {
        // The hex digits are ASCII, so getBytes() yields one byte per digit under the usual
        // default charsets.
        StringBuffer sb = new StringBuffer(src.length * 2);
        for (int i = 0; i < src.length; i++)
            appendHexByte(sb, src[i]);
        return sb.toString().getBytes();
    }

    /**
     * Changes the IPv4 source address of a UDP frame in place and fixes the header checksum. It
     * returns without change for frames shorter than 34 bytes, addresses not 4 bytes long,
     * non-IPv4 EtherTypes, non-UDP protocols (byte offset + 23), or when the address at offset +
     * 26..29 already equals newIp. The UDP checksum is then zeroed, which over IPv4 means no
     * checksum, so receivers skip verifying a pseudo-header that now holds the new address.
     */
    public static final void rewriteSourceIp(byte[] packet, int offset, int length, byte[] newIp) {
        if (length < 34)// minimal IP packet size: ethernet header + minimal IP header
            return;
        if (newIp.length != 4)
            return;

        // check for ipv4 packet
        if (packet[offset + 12] != 0x08 || packet[offset + 13] != 0x00)
            return;

        // check for udp packet
        if (packet[offset + 14 + 9] != UDP_PROTOCOL)
            return;

        if (packet[offset + 26] == newIp[0] && packet[offset + 27] == newIp[1] && packet[offset + 28] == newIp[2]
                && packet[offset + 29] == newIp[3])
            return;
        // clear ip checksum
        packet[offset + 14 + 10] = 0;
        // The checksum field must be zero while the header is summed, or its old value would enter
        // the new sum.
        packet[offset + 14 + 11] = 0;

        // set src ip
        System.arraycopy(newIp, 0, packet, offset + 26, 4);

        // now, compute checksum of the IP header, from offset 14 to offset 34
        int sum = 0;
        // Adds the ten 16-bit big-endian words of a 20-byte header, so IP options are not covered.
        for (int off = 14; off < 34; off += 2) {
            sum += (0xff & packet[offset + off]) << 8;
            sum += 0xff & packet[offset + off + 1];
        }
        // fold carries into the lower 16 bits
        while ((sum & ~0xffff) != 0) {
            // Folds carries back in, e.g. 0x2A3F1 becomes 0xA3F1 + 0x2 = 0xA3F3, which the
            // inversion below turns into 0x5C0C.
            sum = (sum & 0xffff) + (sum >> 16);
        }
        // invert bits
        sum = ~sum;

        // write ip checksum
        packet[offset + 14 + 10] = (byte) (0xff & (sum >> 8));
        packet[offset + 14 + 11] = (byte) (0xff & sum);

        // clear udp checksum: offset 14 (eth) + 20 (ip header) + 6 (udp checksum)
        packet[offset + 14 + 20 + 6] = 0;
        packet[offset + 14 + 20 + 7] = 0;
    }

    /**
     * Returns at once; a new thread optionally waits, resolves the address and sends one datagram
     * holding the byte 1 to UDP port 9000. Resolution and send errors are swallowed, so the caller
     * learns nothing of failures.
     */
    public static void sendWakeupPacket(final String address, final long delayMillis) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (delayMillis > 0) {
                        CommonUtils.sleep(delayMillis);
                    }
                    InetAddress addr = InetAddress.getByName(address);
                    DatagramSocket sock = new DatagramSocket();
                    DatagramPacket p = new DatagramPacket(new byte[] { (byte) 1 }, 1, addr, 9000);
                    sock.send(p);
                    sock.close();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * The prefix test only decides a true result; otherwise the answer falls back to whether
     * localAddress is site-local, so a site-local local address gives true for any target,
     * including null.
     */
    public static boolean isLocalNetwork(InetAddress localAddress, InetAddress targetAddress, int prefixLength) {
        if (localAddress == null) {
            return false;
        }
        if (targetAddress != null && ByteUtils.prefixEquals(localAddress.getAddress(), targetAddress.getAddress(), prefixLength)) {
            return true;
        }
        return localAddress.isSiteLocalAddress();
    }

    /**
     * A null target or a null local address gives false; otherwise ByteUtils.prefixEquals decides
     * over a length of 3.
     */
    public static boolean isSameSubnet24(InetAddress localAddress, InetAddress targetAddress) {
        if (localAddress == null) {
            return false;
        }
        if (targetAddress != null && ByteUtils.prefixEquals(localAddress.getAddress(), targetAddress.getAddress(), 3)) {
            return true;
        }
        return false;
    }

    /**
     * May block on a DNS lookup. Unresolvable names and site-local, wildcard, link-local, loopback
     * and multicast addresses count as not public.
     */
    public static boolean isPublicAddress(String hostname) {
        InetAddress inet = null;
        try {
            inet = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return false;
        }
        if (inet.isSiteLocalAddress() || inet.isAnyLocalAddress() || inet.isLinkLocalAddress() || inet.isLoopbackAddress()
                || inet.isMulticastAddress()) {
            return false;
        }
        return true;
    }

    public static String offsetIp(String ip, int offset) throws Exception {
        if (offset == 0) {
            return ip;
        }
        String[] segs = ip.split("\\.");
        if (segs == null || segs.length < 4) {
            throw new Exception("The IP address is not correct. The IP is:" + ip);
        }

        int lastSec = Integer.parseInt(segs[2]) + offset;
        if (lastSec > 254) {
            throw new Exception("The offset is not proper for current IP:" + ip + "  offset:" + offset);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(segs[0]).append('.').append(segs[1]).append('.').append(lastSec).append('.').append(segs[3]);
        return sb.toString();
    }
    
    public static int netmaskPrefixLength(InetAddress netmask) {
        int prefixLength = 0;
        int tmp = 0;
        byte[] bytes = netmask.getAddress();
        for (byte b : bytes) {
            // The mask starts at the top bit (0x80) and shifts right, so bits are read most
            // significant first.
            int val = 1 << 7;
            for (int i = 0; i < 8; ++i) {
                if ((b & val) == 0) {
                    tmp = 1;
                }
                else {
                    if (tmp != 0) {
                        // bits after a zero bit can't be 1.
                        throw new IllegalArgumentException("Invalid netmask.");
                    }
                    ++prefixLength;
                }
                val >>>= 1;
            }
        }
                
        return prefixLength;
    }
    
    public static String networkAddress(String address, String netmaskAddress) {
        SubnetUtils utils = new SubnetUtils(address, netmaskAddress);
        return utils.getInfo().getNetworkAddress();
    }
    
    /** Self-test method to exercise/verify the netmask knowledge */
    public static void selfTest(String[] args) {
        try {
            InetAddress addr = InetAddress.getByName("255.255.128.0");
            // Prints 17, then 0 and 24 below, then 192.168.137.0.
            System.out.println(NetUtils.netmaskPrefixLength(addr));
            addr = InetAddress.getByName("0.0.0.0");
            System.out.println(NetUtils.netmaskPrefixLength(addr));
            addr = InetAddress.getByName("255.255.255.0");
            System.out.println(NetUtils.netmaskPrefixLength(addr));
            
            System.out.println(NetUtils.networkAddress("192.168.137.1", "255.255.255.0"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
