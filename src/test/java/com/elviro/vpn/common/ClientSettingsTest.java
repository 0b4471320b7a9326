/*
 * Exercises ClientSettings and the PeerInfo registry, both shared across tests, so each test gets
 * its own working directory and the after-hook puts the mode back to 1 and empties the peer
 * registry.
 */
package com.elviro.vpn.common;

import static org.junit.Assert.*;

import app.net3.Endpoint;

import com.elviro.common.WorkingDirectory;
import com.elviro.vpn.common.type.PeerInfo;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * The settings and peer registry that the VPN's start and its login rest on.
 */
public class ClientSettingsTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    @After
    public void clientModeAgain() {
        // Tests that switch to mode 0 rely on this to undo it.
        ClientSettings.getInstance().setMode(1);
        PeerInfo.removeAllPeers();
    }

    @Test
    public void theServerHandsOutTheClientRoutesOfItsSettings() {
        ClientSettings.getInstance().setMode(0);
        // One route entry, its fields separated by '/' and the entry ended by ';';
        // initClientRoutes reads it from the settings just stored.
        ConfigManager.setValue("clientRoute", "10.99.0.0/255.255.255.0/10.77.0.1/1;");
        ClientSettings.initClientRoutes();
        assertEquals(1, ClientSettings.getInstance().getClientRoutes().size());
        assertEquals("10.99.0.0", ClientSettings.getInstance().getClientRoutes().get(0).getNetwork());
    }

    @Test
    public void anUnlicensedServerKeepsOnlyItsUdpListeners() {
        Properties settings = new Properties();
        ClientSettings.getInstance().setMode(0);
        // With no listener settings in mode 0, one UDP listener on port 25000 results.
        ClientSettings.getInstance().loadListeners(settings);
        List<Endpoint> listeners = ClientSettings.getInstance().getListeners();
        assertEquals(1, listeners.size());
        assertEquals("udp", listeners.get(0).getProtocol());
        assertEquals(25000, listeners.get(0).getPort());

        // Three listeners, entries separated by ';' and each entry's fields by ','.
        settings.setProperty("multiListener",
                "protocol=udp,port=25000;protocol=tcp,port=25001;protocol=tcp(ssl/tls),port=25002");
        ClientSettings.getInstance().loadListeners(settings);
        // In mode 0 still only one listener is kept; the same settings in mode 1 give all three.
        assertEquals(1, ClientSettings.getInstance().getListeners().size());
        ClientSettings.getInstance().setMode(1);
        ClientSettings.getInstance().loadListeners(settings);
        assertEquals(3, ClientSettings.getInstance().getListeners().size());
    }

    @Test
    public void aPeerIsFoundByItsMacAndByItsName() {
        byte[] mac = { 2, 0, 0, 0, 0, 7 };
        PeerInfo peer = PeerInfo.getOrCreateByMac(mac);
        peer.setUserName("carol");
        // A clone is looked up, so the match goes by the MAC's bytes and not by the array's
        // identity.
        assertSame(peer, PeerInfo.findByMac(mac.clone()));
        assertSame(peer, PeerInfo.findByName("carol"));
        PeerInfo.removePeer(peer);
        // Removal clears the peer from both lookups.
        assertNull(PeerInfo.findByMac(mac));
        assertNull(PeerInfo.findByName("carol"));
    }
}
