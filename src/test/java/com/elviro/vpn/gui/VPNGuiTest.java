package com.elviro.vpn.gui;

import static org.junit.Assert.*;

import com.elviro.common.ui.IconCache;
import com.elviro.vpn.common.ClientSettings;

import java.lang.reflect.Method;

import org.junit.Assume;
import org.junit.Test;

/**
 * VPNGui and ButtonIcons build on the VPN engine's classes (ClientSettings, PeerInfo); they are
 * reached by name, so that this test runs once they are in the build and is skipped before.
 */
public class VPNGuiTest {

    private static String logoAfterStartingWith(String[] args) throws Exception {
        Method configure = Class.forName("com.elviro.vpn.gui.VPNGui").getDeclaredMethod("configure", String[].class);
        configure.setAccessible(true);
        configure.invoke(null, (Object) args);
        Class.forName("com.elviro.vpn.gui.ButtonIcons").getMethod("loadDefaultIcons").invoke(null);
        return IconCache.getIcon("logo").getDescription();
    }

    @Test
    public void theStartUpSetsTheModeBeforeTheIconsPickTheLogo() throws Exception {
        boolean built = true;
        try {
            Class.forName("com.elviro.vpn.gui.VPNGui");
        } catch (ClassNotFoundException e) {
            built = false;
        }
        Assume.assumeTrue(built);

        assertTrue(logoAfterStartingWith(new String[] { "server" }).endsWith("/logo_server_32.png"));
        assertTrue(logoAfterStartingWith(new String[0]).endsWith("/logo_client_32.png"));
    }

    @Test
    public void theStartUpLoadsTheListenersBeforeTheServerSettingsShowThem() throws Exception {
        // the server settings panel is built with the window and its Apply writes them back
        ClientSettings.getInstance().getListeners().clear();
        try {
            logoAfterStartingWith(new String[] { "server" });
            assertFalse(ClientSettings.getInstance().getListeners().isEmpty());
        } finally {
            ClientSettings.getInstance().setMode(1);
        }
    }
}
