/*
 * Starts the admin server's registry once for the class, connects the admin client, and drives the
 * server through it: saving settings, reading them back from the server and the file, and starting
 * and stopping a proxy instance. Both tests share the one server, working directory and
 * connection, and the second edits whatever settings the server holds when it runs.
 */
package com.elviro.server.admin;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import app.admin.AdminClient;
import app.server2.ProxyServerLauncher;

import com.elviro.common.WorkingDirectory;

/**
 * The admin server as its program starts it (RMI registry on port 5858), called over loopback by
 * the admin GUI's client. The settings file is written under a temporary working directory.
 */
public class AdminServerTest {

    /**
     * The instance id, used as the prefix of its setting keys and as the value of autoStart.
     */
    private static final String ID = "http_proxy(92)";
    @ClassRule
    public static WorkingDirectory workDir = new WorkingDirectory();
    private static AdminClient client = new AdminClient();

    @BeforeClass
    public static void start() throws Exception {
        // The settings file goes under config, so that folder is made first.
        workDir.newFolder("config");
        // Both report success as a boolean; the registry must be up before the client can connect.
        assertTrue(ProxyServerLauncher.startRegistry());
        assertTrue(client.connect());
    }

    @Test
    public void savedSettingsAreReadBackAndWrittenToTheFile() throws Exception {
        Properties settings = new Properties();
        settings.setProperty(ID + ".listenPort", "18080");
        settings.setProperty("autoStart", ID);
        // 0 is the success code here, as in validateRows and applyRows below.
        assertEquals(0, client.processProperties(settings));
        // nextItem returns the settings the server now holds, which must equal exactly what was
        // sent.
        assertEquals(settings, client.nextItem());
        Properties file = new Properties();
        try (InputStream in = new FileInputStream(new File(workDir.getRoot(), "config/proxyserver.properties"))) {
            file.load(in);
        }
        // The file must hold the same keys and values and nothing more.
        assertEquals(settings, file);
    }

    @Test
    public void startsAndStopsANamedInstance() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is released at once for the proxy
        // to take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Edits the server's current settings rather than a fresh set, so the other entries stay.
        Properties settings = (Properties) client.nextItem();
        settings.setProperty(ID + ".listenPort", "" + port);
        settings.setProperty(ID + ".listenAddr", "127.0.0.1");
        settings.setProperty(ID + ".listenAddrMode", "0");
        assertEquals(0, client.processProperties(settings));
        Vector names = new Vector();
        names.add(ID);

        // The states checked after each call show that validateRows starts the named instances and
        // applyRows stops them; lookupById(0) maps each id to its state.
        assertEquals(0, client.validateRows(names));
        assertEquals("running", ((Hashtable) client.lookupById(0)).get(ID));
        // The instance may start listening only after the call returns, so the connect is retried
        // every 100 ms and fails after about five seconds.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (ConnectException e) {
                assertTrue("not listening", i < 50);
                Thread.sleep(100);
            }
        }

        assertEquals(0, client.applyRows(names));
        assertEquals("stopped", ((Hashtable) client.lookupById(0)).get(ID));
        // the listening socket goes once its accepting thread has left it: soon, not at once
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A connection is allowed for the first 20 tries, about two seconds; a socket
                // whose local port is the target port has connected to itself, not to a listener,
                // so it is allowed at any try.
                assertTrue("still listening", i < 20 || s.getLocalPort() == port);
                Thread.sleep(100);
            } catch (ConnectException refused) {
                break;
            }
        }
    }
}
