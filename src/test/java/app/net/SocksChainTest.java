/*
 * Starts two SOCKS instances, the second with needAuth and a handler that accepts one user and
 * password. Each test then starts a fresh HTTP proxy instance whose socksProxyChain names both,
 * sends one GET through it and stops it again. lastHead from the web server shows whether the
 * request got through the chain.
 */
package app.net;

import static app.net.ProxyTestSupport.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.config.ConfigValidator;
import app.config.DnsSettings;
import app.server.AccessControlServer;
import config.AppLifecycle;

/**
 * An HTTP proxy instance that goes out through a chain of two SOCKS proxy instances, the second
 * one asking for a user and password, all written as chain entries "host(port:version:user/password)".
 */
public class SocksChainTest {

    private static int web;
    private static int first;
    private static int second;

    @BeforeClass
    public static void start() throws Exception {
        web = startWebServer();
        AccessControlServer.setSecurityHandler(new ConfigValidator() {
            public boolean isValid(DnsSettings user) {
                return "alice".equals(user.getUsername()) && "pa:ss".equals(user.getPassword());
            }
        });
        first = startInstance("socks(91)");
        second = startInstance("socks(92)", "needAuth", "true");
    }

    @AfterClass
    public static void stop() {
        AppLifecycle.stop("socks(91)");
        AppLifecycle.stop("socks(92)");
        AccessControlServer.setSecurityHandler(null);
    }

    private String getThrough(String id, String chain) throws Exception {
        // isUseSocksProxy "1" turns the chain on; the finally block stops the instance even when
        // exchange throws.
        int proxy = startInstance(id, "isUseSocksProxy", "1", "socksProxyChain", chain);
        try {
            return exchange(proxy, "GET http://127.0.0.1:" + web + "/chained HTTP/1.0\r\n\r\n");
        } finally {
            AppLifecycle.stop(id);
        }
    }

    @Test
    public void chainEntriesAreParsedAndFollowed() throws Exception {
        lastHead = null;
        // The first entry gives only a port; the second gives version 5 and user/password, and the
        // password holds a colon, so everything after the slash must be read as the password.
        String reply = getThrough("http_proxy(93)", "127.0.0.1(" + first + ");127.0.0.1(" + second + ":5:alice/pa:ss)");
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 "));
        assertTrue(lastHead, lastHead.startsWith("GET http://127.0.0.1:" + web + "/chained "));
    }

    @Test
    public void aWrongPasswordInTheChainGetsNoConnection() throws Exception {
        lastHead = null;
        String reply = getThrough("http_proxy(94)", "127.0.0.1(" + first + ":5);127.0.0.1(" + second + ":5:alice/wrong)");
        // A 520 answer and no request at the web server: the refused second hop stops the whole
        // request.
        assertTrue(reply, reply.startsWith("HTTP/1.0 520 "));
        assertNull(lastHead);
    }

    @Test
    public void anUnreadableEntryAfterAGoodOneTurnsTheChainOff() throws Exception {
        // The second entry's version 7 cannot be used, yet the request still gets a 200 answer.
        String reply = getThrough("http_proxy(95)", "127.0.0.1(" + first + ");127.0.0.1(" + first + ":7)");
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 "));
    }
}
