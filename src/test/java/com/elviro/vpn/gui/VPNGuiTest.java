package com.elviro.vpn.gui;

import static org.junit.Assert.*;

import com.elviro.common.ui.IconCache;
import com.elviro.vpn.common.ClientSettings;

import org.junit.Test;

/**
 * The start-up sets the mode before the icons pick the logo.
 */
public class VPNGuiTest {

    private static String logoAfterStartingWith(String[] args) throws Exception {
        VPNGui.configure(args);
        ButtonIcons.loadDefaultIcons();
        return IconCache.getIcon("logo").getDescription();
    }

    @Test
    public void theStartUpSetsTheModeBeforeTheIconsPickTheLogo() throws Exception {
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
