/*
 * Runs each datagram carrier on loopback and sends a payload both ways through it: plain and
 * reliable UDP, TCP with both simulators, TLS with a key store made by keytool, TCP through an
 * HTTP CONNECT proxy, and UDP through a SOCKS5 relay. Payloads sit at offset 50 of a 1600-byte
 * buffer on both sending and receiving, so every carrier must respect packet offsets. One test
 * writes raw bytes against the TCP servers to check the 4-byte length framing. Several tests
 * change JVM-wide state: system properties, the default SSLContext and the ProxySettings default.
 */
package app.net3;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elviro.common.net.rudp.SimpleReliableDatagramSocket;
import com.elviro.vpn.common.SslSetup;

import proxyconf.ProxySettings;

/**
 * The tunnel carriers that TunnelSocketFactory puts under SecureDatagramSocket, each on loopback,
 * with the payload at offset 50 as UdpListenerThread and UdpSender hand it over.
 */
public class TunnelCarriersTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Sends from a to b, answers from b to the sender's address, and checks both payloads. */
    private static void assertBothWays(DatagramTransport a, DatagramTransport b) throws IOException {
        try {
            send(a, "ping", LOOPBACK, b.getLocalPort());
            DatagramPacket atB = receive(b);
            assertEquals("ping", text(atB));
            send(b, "pong", atB.getAddress(), atB.getPort());
            DatagramPacket atA = receive(a);
            assertEquals("pong", text(atA));
            assertEquals(b.getLocalPort(), atA.getPort());
        } finally {
            a.close();
            b.close();
        }
    }

    private static void send(DatagramTransport t, String s, InetAddress to, int port) throws IOException {
        byte[] buffer = new byte[1600];
        // Copies the text to offset 50; s.length() counts chars, which equals the byte count only
        // for the ASCII strings used here.
        System.arraycopy(s.getBytes(), 0, buffer, 50, s.length());
        t.send(new DatagramPacket(buffer, 50, s.length(), to, port));
    }

    private static DatagramPacket receive(DatagramTransport t) throws IOException {
        // Up to 1550 bytes land at offset 50; after receive, the packet's offset and length mark
        // the payload that text() reads.
        DatagramPacket p = new DatagramPacket(new byte[1600], 50, 1550);
        t.receive(p);
        return p;
    }

    private static String text(DatagramPacket p) {
        // Decodes with the platform charset, matching getBytes in send.
        return new String(p.getData(), p.getOffset(), p.getLength());
    }

    @Test(timeout = 20000)
    public void udpAndReliableUdpCarryBothWays() throws Exception {
        // Each carrier binds its own ephemeral port; the reliable pair wraps plain
        // FilteringDatagramSocket carriers.
        assertBothWays(new FilteringDatagramSocket(0), new FilteringDatagramSocket(0));
        assertBothWays(new SimpleReliableDatagramSocket(new FilteringDatagramSocket(0)),
                new SimpleReliableDatagramSocket(new FilteringDatagramSocket(0)));
    }

    @Test(timeout = 20000)
    public void reliableUdpSendsALostDatagramAgainAndDeliversItOnce() throws Exception {
        final FilteringDatagramSocket lossy = new FilteringDatagramSocket(0);
        // Drops only the first datagram it is asked to send; every later one, resends included,
        // reaches the real socket.
        DatagramTransport losesFirst = new DatagramTransport() {
            int sent = 0;

            public void send(DatagramPacket p) throws IOException {
                // False only on the first call: with sent at 0 the datagram is dropped, from 1 on
                // it is passed.
                if (sent++ > 0) {
                    lossy.send(p);
                }
            }

            public void receive(DatagramPacket p) throws IOException {
                lossy.receive(p);
            }

            public void close() {
                lossy.close();
            }

            public int getLocalPort() {
                return lossy.getLocalPort();
            }

            public void connect(InetAddress address, int port) {
            }
        };
        SimpleReliableDatagramSocket a = new SimpleReliableDatagramSocket(losesFirst);
        SimpleReliableDatagramSocket b = new SimpleReliableDatagramSocket(new FilteringDatagramSocket(0));
        // The first copy of "again" is lost, so b can receive it only if a sends it again.
        send(a, "again", LOOPBACK, b.getLocalPort());
        assertEquals("again", text(receive(b)));
        send(a, "next", LOOPBACK, b.getLocalPort());
        // Getting "next" straight after shows that "again" was delivered once and not twice.
        assertEquals("next", text(receive(b)));
        a.close();
        b.close();
    }

    @Test(timeout = 20000)
    public void tcpCarriesBothWaysToEitherSimulator() throws Exception {
        assertBothWays(new UdpSimulatorLegacy(0), new UdpSimulatorLegacy(0));
        // The second pair runs the legacy carrier against the NIO one.
        assertBothWays(new UdpSimulatorLegacy(0), new UdpSimulatorNio(0));
    }

    /** A JKS key store with a key pair for localhost, password "secret", as the README makes one. */
    private File keyStore() throws Exception {
        File store = new File(temp.newFolder("tls"), "serverkeystore");
        // Runs keytool from the running JDK's java.home; the test fails unless it exits with 0.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "vpn", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return store;
    }

    @Test(timeout = 60000)
    public void tlsCarriesBothWays() throws Exception {
        File store = keyStore();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so both sides trust its self-signed certificate.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The carriers below are built while this context is the default; the previous default is
        // put back in finally.
        SSLContext before = SSLContext.getDefault();
        SSLContext.setDefault(context);
        try {
            assertBothWays(new UdpSimulatorLegacy(0, null, true, false), new UdpSimulatorLegacy(0, null, true, false));
        } finally {
            SSLContext.setDefault(before);
        }
    }

    @Test(timeout = 60000)
    public void theProxySocketFactoryReadsTheStoresAgainAfterAnImport() throws Exception {
        // the stores as -Djavax.net.ssl.* options give them; the import forgets and reads them again
        SslSetup.resetSsl();
        String store = keyStore().getPath();
        System.setProperty("javax.net.ssl.keyStore", store);
        System.setProperty("javax.net.ssl.keyStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStore", store);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // reset follows the properties just set; the assertion below needs a TLS server socket
        // built from these stores.
        ProxySocketFactory.getInstance().reset();
        try (ServerSocket server = ProxySocketFactory.getInstance().createServerSocket(0, true)) {
            // The cast fails unless an SSLServerSocket comes back, and it must not require client
            // certificates.
            assertFalse(((SSLServerSocket) server).getNeedClientAuth());
        } finally {
            // Resetting again drops the test's stores from the SSL setup; the javax.net.ssl
            // properties stay set.
            SslSetup.resetSsl();
        }
    }

    @Test(timeout = 20000)
    public void tcpFramingSurvivesPacketsSplitAcrossReads() throws Exception {
        // Each transport in turn acts as server to a raw TCP client socket.
        SessionTransport[] transports = { new UdpSimulatorNio(0), new UdpSimulatorLegacy(0) };
        for (SessionTransport server : transports) {
            Socket client = new Socket(LOOPBACK, server.getLocalPort());
            // No-delay plus a 100 ms pause after each piece lets each write reach the server on
            // its own, so reads split where the cuts are.
            client.setTcpNoDelay(true);
            OutputStream out = client.getOutputStream();
            // "first" and "second", each after its 4-byte length, written in pieces: half a length,
            // the rest of it with two bytes, one byte, the end of one packet with the start of the
            // next, then the rest
            byte[] stream = { 0, 0, 0, 5, 'f', 'i', 'r', 's', 't', 0, 0, 0, 6, 's', 'e', 'c', 'o', 'n', 'd' };
            // Pieces 0-2 half of the first length, 2-6 its rest with "fi", 6-7 "r", 7-11 "st" with
            // two bytes of the next length, 11-19 the rest.
            int[] cuts = { 0, 2, 6, 7, 11, stream.length };
            for (int i = 1; i < cuts.length; i++) {
                out.write(stream, cuts[i - 1], cuts[i] - cuts[i - 1]);
                out.flush();
                Thread.sleep(100);
            }
            assertEquals("first", text(receive(server)));
            assertEquals("second", text(receive(server)));
            // The server answers the client's address and port as a datagram destination; the
            // reply arrives on the TCP connection after a 4-byte big-endian length, which readInt
            // reads.
            send(server, "reply", LOOPBACK, client.getLocalPort());
            DataInputStream in = new DataInputStream(client.getInputStream());
            assertEquals(5, in.readInt());
            byte[] reply = new byte[5];
            in.readFully(reply);
            assertEquals("reply", new String(reply));
            client.close();
            server.close();
        }
    }

    @Test(timeout = 20000)
    public void tcpGoesThroughTheHttpProxyOfTheProxySettings() throws Exception {
        // A minimal HTTP proxy for one connection: it reads the head byte by byte, keeps its first
        // line, connects to the host:port named there, answers 200 and pipes both ways on two
        // daemon threads.
        final ServerSocket proxy = new ServerSocket(0, 50, LOOPBACK);
        final String[] request = new String[1];
        Thread proxyThread = new Thread() {
            public void run() {
                try {
                    Socket in = proxy.accept();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char) in.getInputStream().read();
                    }
                    request[0] = head.substring(0, head.indexOf("\r\n"));
                    String[] target = request[0].split(" ")[1].split(":");
                    Socket out = new Socket(target[0], Integer.parseInt(target[1]));
                    in.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    pipe(out.getInputStream(), in.getOutputStream());
                    pipe(in.getInputStream(), out.getOutputStream());
                } catch (IOException e) {
                }
            }
        };
        proxyThread.start();
        // The birdProxy properties are set before the carriers are built and cleared in finally;
        // the assertion below shows the client connects through this proxy.
        System.setProperty("birdProxyType", "HTTP");
        System.setProperty("birdProxyHost", "127.0.0.1");
        System.setProperty("birdProxyPort", "" + proxy.getLocalPort());
        try {
            // Built first so its port is known for the CONNECT line the proxy must see.
            UdpSimulatorLegacy server = new UdpSimulatorLegacy(0);
            assertBothWays(new UdpSimulatorLegacy(0), server);
            assertEquals("CONNECT 127.0.0.1:" + server.getLocalPort() + " HTTP/1.1", request[0]);
        } finally {
            System.clearProperty("birdProxyType");
            System.clearProperty("birdProxyHost");
            System.clearProperty("birdProxyPort");
            proxy.close();
        }
    }

    private static void pipe(final InputStream from, final OutputStream to) {
        Thread t = new Thread() {
            public void run() {
                byte[] b = new byte[2048];
                try {
                    // Copies until end of stream; an IOException ends the copy without a trace.
                    for (int n; (n = from.read(b)) > 0;) {
                        to.write(b, 0, n);
                        to.flush();
                    }
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @Test(timeout = 20000)
    public void udpGoesThroughTheRelayOfASocks5Proxy() throws Exception {
        // A SOCKS5 proxy for one control connection: the TCP socket carries the handshake, and the
        // datagram socket is the relay.
        final ServerSocket control = new ServerSocket(0, 50, LOOPBACK);
        final DatagramSocket relay = new DatagramSocket(0, LOOPBACK);
        Thread proxy = new Thread() {
            public void run() {
                try (Socket c = control.accept()) {
                    DataInputStream in = new DataInputStream(c.getInputStream());
                    DataOutputStream out = new DataOutputStream(c.getOutputStream());
                    // Greeting: the version byte and the methods are skipped, and the answer picks
                    // method 0, no authentication.
                    in.readByte();
                    in.skipBytes(in.readByte());
                    out.write(new byte[] { 5, 0 });
                    // UDP ASSOCIATE: version, command, reserved, address type, address, port
                    in.skipBytes(3);
                    byte type = in.readByte();
                    // Address type 1 is taken as 4 IPv4 bytes and any other type as 16 bytes, then
                    // 2 port bytes; the address the client states is ignored.
                    in.skipBytes((type == 1 ? 4 : 16) + 2);
                    // The reply names the relay's loopback address and port, where the client must
                    // send its datagrams.
                    out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1 });
                    out.writeShort(relay.getLocalPort());
                    InetSocketAddress client = null;
                    byte[] b = new byte[1600];
                    while (true) {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        relay.receive(p);
                        // The first datagram fixes the client address. Datagrams from it carry a
                        // 10-byte header (reserved, fragment, type 1, IPv4 address, port) and go
                        // on to that address without it, so a 14-byte datagram leaves as 4 bytes.
                        // Datagrams from any other sender get such a header naming their source
                        // and go to the client.
                        if (client == null || p.getSocketAddress().equals(client)) {
                            client = (InetSocketAddress) p.getSocketAddress();
                            InetAddress to = InetAddress.getByAddress(new byte[] { b[4], b[5], b[6], b[7] });
                            // The destination port is bytes 8 and 9, big-endian.
                            relay.send(new DatagramPacket(b, 10, p.getLength() - 10, to, ((b[8] & 0xff) << 8) | (b[9] & 0xff)));
                        } else {
                            byte[] w = new byte[p.getLength() + 10];
                            w[3] = 1;
                            System.arraycopy(p.getAddress().getAddress(), 0, w, 4, 4);
                            w[8] = (byte) (p.getPort() >> 8);
                            w[9] = (byte) p.getPort();
                            System.arraycopy(b, 0, w, 10, p.getLength());
                            relay.send(new DatagramPacket(w, w.length, client));
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        proxy.setDaemon(true);
        proxy.start();
        // A chain entry host(port:version) made the default, so the SOCKS5 transport created below
        // uses this proxy.
        ProxySettings.setDefault(ProxySettings.parse("127.0.0.1(" + control.getLocalPort() + ":5)"));
        try {
            // Only a goes through the relay; b is a plain socket that answers the relay's address,
            // and a must report b's port taken from the header, not the relay's.
            assertBothWays(new Socks5DatagramTransport(0), new FilteringDatagramSocket(0));
        } finally {
            control.close();
            relay.close();
        }
    }
}
