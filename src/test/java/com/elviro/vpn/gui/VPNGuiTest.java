/*
 * Runs VPNGui.configure with command-line arguments and checks what it has set up by the time it
 * returns: the mode that decides the logo ButtonIcons picks, the listeners and the client routes
 * read from the settings. Each test has its own working directory and puts ClientSettings back to
 * mode 1 afterwards, since it is shared.
 */
package com.elviro.vpn.gui;

import static org.junit.Assert.*;

import com.elviro.common.WorkingDirectory;
import com.elviro.common.ui.IconCache;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;

import org.junit.Rule;
import org.junit.Test;

/**
 * The start-up sets the mode before the icons pick the logo.
 */
public class VPNGuiTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    private static String logoAfterStartingWith(String[] args) throws Exception {
        // configure runs first; loading the icons after it shows which mode it left.
        VPNGui.configure(args);
        ButtonIcons.loadDefaultIcons();
        // The icon's description holds its resource path, which names the logo file.
        return IconCache.getIcon("logo").getDescription();
    }

    @Test
    public void theStartUpSetsTheModeBeforeTheIconsPickTheLogo() throws Exception {
        // The argument server gives the server logo, no arguments the client one.
        assertTrue(logoAfterStartingWith(new String[] { "server" }).endsWith("/logo_server_32.png"));
        assertTrue(logoAfterStartingWith(new String[0]).endsWith("/logo_client_32.png"));
    }

    @Test
    public void theStartUpLoadsTheListenersBeforeTheServerSettingsShowThem() throws Exception {
        // the server settings panel is built with the window and its Apply writes them back
        ClientSettings.getInstance().getListeners().clear();
        try {
            // Only the setup that configure does matters here; the logo is ignored.
            logoAfterStartingWith(new String[] { "server" });
            // The list was emptied beforehand, so any listener now was loaded during configure.
            assertFalse(ClientSettings.getInstance().getListeners().isEmpty());
        } finally {
            // Restores mode 1 even when the assertion fails, since starting with server changed
            // it.
            ClientSettings.getInstance().setMode(1);
        }
    }

    @Test
    public void theStartUpLoadsTheClientRoutesBeforeTheRouteViewsShowThem() throws Exception {
        // the Routes tab is built with the window and its Apply writes them back
        ConfigManager.setValue("clientRoute", "192.168.50.7/255.255.255.255/10.77.0.1/5;172.20.0.0/255.255.0.0/10.77.0.1/10;");
        // Parsing an empty string empties the routes in memory, so the two found afterwards were
        // read during configure.
        ClientSettings.getInstance().parseClientRoutes("");
        try {
            VPNGui.configure(new String[] { "server" });
            assertEquals(2, ClientSettings.getInstance().getClientRoutes().size());
            assertEquals("172.20.0.0", ClientSettings.getInstance().getClientRoutes().get(1).getNetwork());
        } finally {
            ClientSettings.getInstance().setMode(1);
        }
    }
}
