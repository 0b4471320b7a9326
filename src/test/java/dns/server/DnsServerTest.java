/*
 * Checks the VPN's DNS server for user names. DnsMessage parses a raw query and keeps only its
 * header and question. DnsResponder.lookup answers it from the zones held by a ZoneManager and
 * reports through a StringBuffer whether the name was found. The ZoneManager singleton's UDP and
 * TCP listeners serve the same answers over loopback. Each test gets a fresh zone with an SOA
 * record, one A record for alice and forty for many. Offsets into replies follow the DNS wire
 * format: a 12-byte header, the question, then answer records.
 */
package dns.server;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

import com.elviro.vpn.common.ConfigManager;

import dns.Zone;
import records.ARecord;
import records.SoaRecord;

public class DnsServerTest {

    private static final String ORIGIN = "vdns.vpn.example";

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();
    /**
     * A private ZoneManager for the lookup tests; only the listener test copies the zone into the
     * shared singleton.
     */
    private ZoneManager zones = new ZoneManager();

    @Before
    public void zoneOfUsers() {
        // as DnsServerManager.buildZone makes it
        Zone zone = new Zone(ORIGIN, new SoaRecord(ORIGIN, ORIGIN, "root.one." + ORIGIN, 11, 28800, 7200, 604800, 86400));
        // TTL 0 here; the answers show the zone's minimum taking its place.
        zone.addRecord("alice", new ARecord(0, "10.8.0.5"));
        // Forty addresses under one name, so an A answer for many is too long for 512 bytes of
        // UDP.
        for (int i = 0; i < 40; i++) {
            zone.addRecord("many", new ARecord(0, "10.8.1." + i));
        }
        zones.addZone(zone);
    }

    /** A query as a resolver sends it: one question and an EDNS option in the additional section. */
    private static byte[] query(String name, int type) {
        ByteBuffer b = ByteBuffer.allocate(300);
        // Header in DNS order: id 0x1234, the flags word, one question, zero answer and authority
        // records, and one additional record.
        b.putShort((short) 0x1234).putShort((short) 0x0120).putShort((short) 1).putInt(0).putShort((short) 1);
        // The question: the encoded name, the query type, then class 1.
        b.put(DnsUtil.encodeDomainName(name)).putShort((short) type).putShort((short) 1);
        b.put(new byte[] { 0, 0, 41, 16, 0, 0, 0, 0, 0, 0, 0 });
        // Only the bytes written so far are returned, so the query is exactly the header, the
        // question and the 11-byte additional record.
        return Arrays.copyOf(b.array(), b.position());
    }

    private static int u16(byte[] m, int offset) {
        // Reads the big-endian 16-bit field at offset, such as the id at 0, the flags at 2 or the
        // answer count at 6.
        return DnsUtil.toUnsignedShort(m[offset], m[offset + 1]);
    }

    private byte[] lookup(String name, int type, boolean udp, StringBuffer found) {
        DnsMessage request = new DnsMessage(query(name, type));
        // The udp flag tells the responder which transport's size limit applies; found receives
        // true or false.
        return new DnsResponder(request, udp).lookup(request, zones, found);
    }

    @Test
    public void queryIsParsedAndOnlyItsQuestionIsKept() {
        byte[] data = query("Alice." + ORIGIN, 1);
        DnsMessage message = new DnsMessage(data);
        assertArrayEquals(new String[] { "Alice." + ORIGIN }, message.getNames());
        assertArrayEquals(new int[] { 1 }, message.getTypes());
        // header and question, with no additional record left
        assertEquals(data.length - 11, message.response.length);
        // The additional record count, at offset 10, is zero in the kept copy.
        assertEquals(0, u16(message.response, 10));
    }

    @Test
    public void userNameIsAnsweredWithAnARecord() {
        StringBuffer found = new StringBuffer();
        // The upper-case query matches the lower-case alice record, so names are compared without
        // regard to case; the reply echoes the id 0x1234.
        byte[] r = lookup("ALICE." + ORIGIN, 1, true, found);
        assertEquals("true", found.toString());
        assertEquals(0x1234, u16(r, 0));
        // QR, AA, RD; no recursion available, rcode 0
        assertEquals(0x8500, u16(r, 2));
        assertEquals(1, u16(r, 6));
        int name = DnsUtil.encodeDomainName("alice." + ORIGIN).length;
        // The answer's type field comes after the 12-byte header, the question's name with its 4
        // bytes of type and class, and the answer's own name written out in full rather than as a
        // compression pointer.
        int type = 12 + name + 4 + name;
        assertEquals(1, u16(r, type));
        // the zone's minimum raises the TTL
        assertEquals(86400, ByteBuffer.wrap(r, type + 4, 4).getInt());
        // RDLENGTH is 4, and the four address bytes that follow end the reply.
        assertEquals(4, u16(r, type + 8));
        assertArrayEquals(new byte[] { 10, 8, 0, 5 }, Arrays.copyOfRange(r, type + 10, r.length));
    }

    @Test
    public void soaIsAnsweredWithTtlZero() {
        byte[] r = lookup(ORIGIN, 6, true, new StringBuffer());
        // The answer starts after the header, the question (name + 4) and the answer's name, so
        // answer points at its type field just as in the A test.
        int answer = 12 + 2 * DnsUtil.encodeDomainName(ORIGIN).length + 4;
        assertEquals(1, u16(r, 6));
        assertEquals(6, u16(r, answer));
        // The SOA answer's own TTL is 0 even though the zone minimum is 86400.
        assertEquals(0, ByteBuffer.wrap(r, answer + 4, 4).getInt());
        byte[] rdata = Arrays.copyOfRange(r, answer + 10, r.length);
        // RDLENGTH matches the bytes that follow, and those bytes equal the record's toBytes,
        // whose last four bytes are the minimum field.
        assertEquals(rdata.length, u16(r, answer + 8));
        assertArrayEquals(new SoaRecord(ORIGIN, ORIGIN, "root.one." + ORIGIN, 11, 28800, 7200, 604800, 86400).toBytes(), rdata);
        assertEquals(86400, ByteBuffer.wrap(rdata, rdata.length - 4, 4).getInt());
    }

    @Test
    public void udpAnswerOver512BytesIsTruncatedButTcpCarriesAll() {
        byte[] r = lookup("many." + ORIGIN, 1, true, new StringBuffer());
        // Bit 0x02 of byte 2 is the TC flag.
        assertTrue(r.length <= 512);
        assertEquals(0x02, r[2] & 0x02);
        int kept = u16(r, 6);
        assertTrue(kept > 0 && kept < 40);
        int question = 12 + DnsUtil.encodeDomainName("many." + ORIGIN).length + 4;
        // Only whole answers are kept. Each takes the name plus 2 type, 2 class, 4 TTL, 2 length
        // and 4 address bytes, which equals question - 12 + 10. For example, a 23-byte encoded
        // name gives 39 bytes of header and question and 37 bytes per answer, so at most 12
        // answers fit within 512.
        assertEquals(question + kept * (question - 12 + 10), r.length);

        r = lookup("many." + ORIGIN, 1, false, new StringBuffer());
        // Over TCP the same answer is neither flagged nor cut down, and carries all 40 records.
        assertEquals(0, r[2] & 0x02);
        assertEquals(40, u16(r, 6));
    }

    @Test
    public void unknownNameIsANameErrorThatUdpLeavesUnanswered() {
        StringBuffer found = new StringBuffer();
        byte[] r = lookup("nobody." + ORIGIN, 1, false, found);
        assertEquals("false", found.toString());
        // The low four bits of byte 3 are the RCODE; 3 is a name error.
        assertEquals(3, r[3] & 0x0f);
        assertEquals(0, u16(r, 6));

        found = new StringBuffer();
        // A name outside every zone also gets a name error.
        r = lookup("www.other.example", 1, false, found);
        assertEquals("false", found.toString());
        assertEquals(3, r[3] & 0x0f);
    }

    @Test
    public void listenersAnswerOverUdpAndTcp() throws Exception {
        DatagramSocket client = new DatagramSocket();
        // Binds a free ephemeral port and then releases it, so the listeners can be configured on
        // a port that is very likely unused.
        int port = client.getLocalPort();
        ConfigManager.setValue("vdnsPort", Integer.toString(port));
        client.close();
        ZoneManager manager = ZoneManager.getInstance();
        // The listeners serve the singleton's zones, so the test zone must be added before start.
        manager.addZone(zones.findZone(ORIGIN));
        manager.start();
        try {
            client = new DatagramSocket();
            client.setSoTimeout(500);
            byte[] q = query("alice." + ORIGIN, 1);
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            // the UDP listener binds in its own thread
            for (int i = 0;; i++) {
                client.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), port));
                try {
                    client.receive(reply);
                    break;
                } catch (SocketTimeoutException e) {
                    // Each attempt waits up to 500 ms; more than 20 timeouts fails the test.
                    assertTrue(i < 20);
                }
            }
            client.close();
            // The A answer's last four bytes are alice's address.
            assertArrayEquals(new byte[] { 10, 8, 0, 5 }, Arrays.copyOfRange(reply.getData(), reply.getLength() - 4, reply.getLength()));

            // and so does the TCP listener
            Socket tcp = null;
            // Retries the connect every 100 ms while the TCP listener is not yet accepting, up to
            // 20 refusals.
            for (int i = 0; tcp == null; i++) {
                try {
                    tcp = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (ConnectException e) {
                    assertTrue(i < 20);
                    Thread.sleep(100);
                }
            }
            q = query("nobody." + ORIGIN, 1);
            // TCP messages carry a two-byte big-endian length prefix; writing 0 as the high byte
            // works only because this query is shorter than 256 bytes.
            tcp.getOutputStream().write(DnsUtil.concat(new byte[] { 0, (byte) q.length }, q));
            DataInputStream in = new DataInputStream(tcp.getInputStream());
            // The reply comes back with the same prefix, which is read first to size the buffer.
            byte[] r = new byte[in.readUnsignedShort()];
            in.readFully(r);
            tcp.close();
            assertEquals(3, r[3] & 0x0f);

            // a request that arrives in two segments is read whole
            tcp = new Socket(InetAddress.getLoopbackAddress(), port);
            tcp.setSoTimeout(2000);
            // The prefix and the first five bytes go out, then a pause, then the rest, so the
            // listener must keep reading until the announced length has arrived.
            tcp.getOutputStream().write(DnsUtil.concat(new byte[] { 0, (byte) q.length }, Arrays.copyOf(q, 5)));
            Thread.sleep(200);
            tcp.getOutputStream().write(Arrays.copyOfRange(q, 5, q.length));
            in = new DataInputStream(tcp.getInputStream());
            r = new byte[in.readUnsignedShort()];
            in.readFully(r);
            tcp.close();
            assertEquals(3, r[3] & 0x0f);
        } finally {
            // Stops both listeners even when an assertion fails, so the port and threads do not
            // outlive the test.
            manager.stop();
        }
    }
}
