/*
 * Checks which PeerInfo rows PeerDataProvider.queryRange returns. The settings are read from the
 * ClientSettings and VpnManager singletons at query time, since toggling the switch setting
 * changes the result from the same provider.
 */
package velnetra;

import static org.junit.Assert.*;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The peer table's rows: with switching on, unnamed peers and blocked remote clients are left
 * out; a page is start and count.
 */
public class PeerDataProviderTest {

    private static PeerInfo peer(int n, String name, int mode) {
        // The MAC's last byte is n, so each peer in the test gets its own entry.
        PeerInfo p = PeerInfo.getOrCreateByMac(new byte[] { 2, 0, 0, 0, 9, (byte) n });
        p.setUserName(name);
        p.setMode(mode);
        return p;
    }

    private static List<String> names(List rows) {
        List<String> names = new ArrayList<String>();
        for (Object row : rows) names.add(((PeerInfo) row).getDisplayName());
        return names;
    }

    @Test
    public void blockedClientsAndUnnamedPeersAreFilteredWhenSwitching() throws Exception {
        ClientSettings.getInstance().setMode(1);
        VpnManager.getInstance().setWorkMode(0);
        // filter-carol becomes the blocked client.
        VpnManager.getInstance().addEntry("filter-carol");
        List<PeerInfo> peers = new ArrayList<PeerInfo>();
        peers.add(peer(1, "filter-bob", 1));
        peers.add(peer(2, "filter-carol", 1));
        peers.add(peer(3, "", 1));
        peers.add(peer(4, "filter-server", 0));
        PeerDataProvider provider = new PeerDataProvider(peers);

        ClientSettings.getInstance().setSwitchEnabled(true);
        assertEquals(java.util.Arrays.asList("filter-bob", "filter-server"), names(provider.queryRange(0, 10)));
        // start counts positions in the unfiltered list. From index 2 the peers are the unnamed
        // one and filter-server, and only filter-server passes; an index into the filtered [bob,
        // server] would give nothing.
        assertEquals(java.util.Arrays.asList("filter-server"), names(provider.queryRange(2, 10)));

        ClientSettings.getInstance().setSwitchEnabled(false);
        // With the switch off nothing is filtered: 4 peers from index 1 gives 3, and count 2 caps
        // the result at 2.
        assertEquals(3, provider.queryRange(1, 10).size());
        assertEquals(2, provider.queryRange(1, 2).size());
        // Takes the entry back off the shared VpnManager.
        VpnManager.getInstance().removeEntry("filter-carol");
    }
}
