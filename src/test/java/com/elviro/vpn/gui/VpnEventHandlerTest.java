/*
 * Has the client window's VpnEventHandler listen, posts an event as the engine does, and waits
 * until the local peer is inactive and no thread is still handling an event before checking the
 * state the handler changed. The handler is removed from the dispatcher after each test, so events
 * from later tests do not reach it.
 */
package com.elviro.vpn.gui;

import static org.junit.Assert.*;

import com.elviro.common.WorkingDirectory;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

/**
 * The client window's handler of VPN events, reached through the dispatcher as the engine posts.
 */
public class VpnEventHandlerTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    @After
    public void unregister() {
        EventDispatcher.getInstance().removeListener(VpnEventHandler.getInstance());
    }

    /** Whether a thread still handles an event (each event has a thread of its own). */
    private static boolean handling() {
        // Scans every live thread's stack for a handleEvent frame of VpnEventHandler, which finds
        // a handler thread without holding a reference to it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(VpnEventHandler.class.getName())
                        && frame.getMethodName().equals("handleEvent")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void anExpiredLicenceStopsTheVpn() throws Exception {
        // it updates the status bar and the licence tab
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // the TAP library that the build makes in the project's folder, where TunTap loads it from
        Files.copy(new File("libvpnxcore_x64.so").getAbsoluteFile().toPath(),
                new File(workDir.getRoot(), "libvpnxcore_x64.so").toPath());
        // Called for its effect: getting the instance is what makes it listen, as the after-hook's
        // removal shows.
        VpnEventHandler.getInstance();
        // Starts active with tracing off, so both assertions check changes made by the handler.
        PeerInfo.getLocalInfo().setActive(true);
        ClientSettings.getInstance().setTraceEnabled(false);

        EventMessage.postEvent(1001);

        // Waits up to 100 times 50 ms, five seconds; waiting also for no handleEvent frame keeps
        // the checks from running while the handler is still part-way through.
        for (int i = 0; i < 100 && (PeerInfo.getLocalInfo().isActive() || handling()); i++) {
            Thread.sleep(50);
        }
        assertFalse(PeerInfo.getLocalInfo().isActive());
        // Handling the event also turns tracing back on.
        assertTrue(ClientSettings.getInstance().isTraceEnabled());
    }
}
