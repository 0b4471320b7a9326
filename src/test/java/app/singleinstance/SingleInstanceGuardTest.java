/*
 * Tests the guard that lets only one instance own a loopback port. The first start wins, a later
 * start hands its command to the winner's listener, and after closeServer a start can win again.
 */
package app.singleinstance;

import static org.junit.Assert.*;

import com.elviro.vpn.common.ConfigManager;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

public class SingleInstanceGuardTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    @Before
    public void useAFreeLoopbackPort() throws Exception {
        // Binding port 0 gets a free port from the system; the probe is closed again so the guard
        // can bind that number, stored as singleInstancePort.
        ServerSocket probe = new ServerSocket(0);
        ConfigManager.setValue("singleInstancePort", "" + probe.getLocalPort());
        probe.close();
    }

    @After
    public void restore() {
        // The guard's state is static, so its server and listener are reset after each test.
        SingleInstanceGuard.closeServer();
        SingleInstanceGuard.setListener(null);
    }

    @Test
    public void aSecondStartHandsItsCommandToTheRunningProgram() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
        assertTrue(SingleInstanceGuard.start("show vpnx"));
        SingleInstanceGuard.setListener(new CommandListener() {
            public void onCommand(String command) {
                received.add(command);
            }
        });

        // This start finds the port taken and returns false; the command may arrive on another
        // thread, so poll waits up to five seconds for it.
        assertFalse(SingleInstanceGuard.start("show vpnx"));
        assertEquals("show vpnx", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void closingTheServerFreesThePortForTheNextStart() {
        assertTrue(SingleInstanceGuard.start("show vpnx"));
        SingleInstanceGuard.closeServer();
        assertTrue(SingleInstanceGuard.start("show vpnx"));
    }
}
