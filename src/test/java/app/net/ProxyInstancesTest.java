/*
 * Starts one HTTP proxy instance through AppLifecycle on a free loopback port, in front of the web
 * server from ProxyTestSupport, and sends it raw requests. A plain GET has its forwarded head read
 * back through lastHead; the other tests cover a CONNECT tunnel, Basic authentication through the
 * AccessControlServer handler, and a host blacklist. A POP3 instance is started and stopped inside
 * its own test against a one-connection mail server. The HTTP instance is shared, so the @After
 * method turns authentication off, drops the handler and removes the blacklist after each test.
 */
package app.net;

import static app.net.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.config.ConfigValidator;
import app.config.DnsSettings;
import app.server.AccessControlServer;
import config.AppLifecycle;

/**
 * An HTTP proxy instance started as the proxy centre starts it, and a POP3 one.
 */
public class ProxyInstancesTest {

    /**
     * Key for the instance's attributes and for starting, stopping and reaching its server.
     */
    private static final String ID = "http_proxy(91)";
    private static int web;
    private static int proxy;

    @BeforeClass
    public static void start() throws Exception {
        web = startWebServer();
        proxy = startInstance(ID);
    }

    @AfterClass
    public static void stop() {
        AppLifecycle.stop(ID);
    }

    @After
    public void reset() {
        AppLifecycle.getServer(ID).setNeedAuth(false);
        AccessControlServer.setSecurityHandler(null);
        AppLifecycle.removeAttribute(ID, "BlackList");
    }

    private String get(String host, String extraHeader) throws Exception {
        // An absolute-URI proxy request with hop-by-hop and gzip headers; extraHeader must end in
        // CRLF itself, and the final CRLF closes the head.
        return exchange(proxy, "GET http://" + host + ":" + web + "/page HTTP/1.1\r\nHost: " + host
                + "\r\nProxy-Connection: Keep-Alive\r\nAccept-Encoding: gzip\r\n" + extraHeader + "\r\n");
    }

    @Test
    public void forwardsTheParsedRequestAndTheReply() throws Exception {
        String reply = get("127.0.0.1", "");
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\nhello"));
        // The forwarded head is HTTP/1.0 with Connection: close, and Proxy-Connection and
        // Accept-Encoding are dropped.
        assertTrue(lastHead, lastHead.startsWith("GET http://127.0.0.1:" + web + "/page HTTP/1.0\r\n"));
        assertTrue(lastHead, lastHead.contains("Connection: close\r\n"));
        assertFalse(lastHead, lastHead.contains("Proxy-Connection") || lastHead.contains("Accept-Encoding"));
    }

    @Test
    public void connectOpensATunnel() throws Exception {
        // After the 200 line and the blank line the socket carries raw bytes, so the web server
        // gets the tunnelled request head unchanged.
        try (Socket s = new Socket("127.0.0.1", proxy)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + web + " HTTP/1.1\r\n\r\n").getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            assertEquals("HTTP/1.0 200 Connection established", in.readLine());
            assertEquals("", in.readLine());
            out.write("GET /raw HTTP/1.1\r\nX-Tunnel: 1\r\n\r\n".getBytes());
            assertEquals("HTTP/1.0 200 OK", in.readLine());
        }
        assertEquals("GET /raw HTTP/1.1\r\nX-Tunnel: 1\r\n\r\n", lastHead);
    }

    @Test
    public void basicAuthRefusesWrongUsersAndPasswords() throws Exception {
        // Only this user and password pair passes the handler.
        AccessControlServer.setSecurityHandler(new ConfigValidator() {
            public boolean isValid(DnsSettings user) {
                return "alice".equals(user.getUsername()) && "secret".equals(user.getPassword());
            }
        });
        AppLifecycle.getServer(ID).setNeedAuth(true);
        // With needAuth on and no credentials the proxy answers 407.
        assertTrue(get("127.0.0.1", "").startsWith("HTTP/1.0 407 "));
        // the refusal ends its header block, so the client knows it is whole
        assertTrue(get("127.0.0.1", "").endsWith("\r\n\r\n"));
        // "alice:wrong" and "secret:alice"
        assertTrue(get("127.0.0.1", "Proxy-Authorization: Basic YWxpY2U6d3Jvbmc=\r\n").startsWith("HTTP/1.0 407 "));
        assertTrue(get("127.0.0.1", "Proxy-Authorization: Basic c2VjcmV0OmFsaWNl\r\n").startsWith("HTTP/1.0 407 "));
        // "alice:secret"
        assertTrue(get("127.0.0.1", "Proxy-Authorization: Basic YWxpY2U6c2VjcmV0\r\n").startsWith("HTTP/1.0 200 "));
    }

    @Test
    public void blacklistedHostGetsTheForbiddenPage() throws Exception {
        AppLifecycle.setAttribute(ID, "BlackList", "localhost");
        // Cleared first, so a null afterwards shows that the blacklisted request never reached the
        // web server.
        lastHead = null;
        String reply = get("localhost", "");
        assertTrue(reply, reply.startsWith("HTTP/1.0 530 This Host is Forbidden"));
        assertTrue(reply, reply.contains("<b> localhost</b>"));
        assertNull(lastHead);
        // The blacklist holds one host name; requests to other hosts still pass.
        assertTrue(get("127.0.0.1", "").startsWith("HTTP/1.0 200 "));
    }

    @Test
    public void pop3ProxyConnectsToTheHostOfTheUserLine() throws Exception {
        // The mail server takes one connection, greets, records the first line the proxy sends and
        // then answers; seen[0] gets the exception text if anything fails.
        final ServerSocket mail = new ServerSocket(0);
        final String[] seen = new String[1];
        new Thread() {
            public void run() {
                try (Socket s = mail.accept()) {
                    s.getOutputStream().write("+OK ready\r\n".getBytes());
                    seen[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("+OK welcome bob\r\n".getBytes());
                } catch (Exception e) {
                    seen[0] = e.toString();
                }
            }
        }.start();
        // serverName goes into the proxy's own greeting and remotePort is where it connects; the
        // host comes from the USER line.
        int port = startInstance("pop3(91)", "serverName", "mail relay", "remotePort", "" + mail.getLocalPort());
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            assertEquals("+OK mail relay POP3 service", in.readLine());
            // For USER name@host the proxy connects to that host on remotePort and passes USER on
            // with the host part cut off.
            s.getOutputStream().write("USER bob@127.0.0.1\r\n".getBytes());
            assertEquals("+OK welcome bob", in.readLine());
            // Checked only after the welcome line arrives, which the mail server writes after
            // storing seen[0].
            assertEquals("USER bob", seen[0]);
        } finally {
            AppLifecycle.stop("pop3(91)");
            mail.close();
        }
    }
}
