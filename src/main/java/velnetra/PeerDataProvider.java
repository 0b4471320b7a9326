/*
 * Serves pages of VPN peers from a list fixed at construction, and drops blocked remote clients
 * when the client switch setting is on.
 */
package velnetra;

import app.paging.PageDao;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

public class PeerDataProvider implements PageDao {

    private List peers = null;

    public PeerDataProvider(List peers) {
        this.peers = peers;
    }

    public List queryRange(int start, int end)
            throws RemoteException, SQLException {
        Vector rets = new Vector();
        // end arrives as a count added to start and is capped at the list size: start 20, end 10
        // and size 25 give 30, which is not below 25, so rows 20 to 24 are read.
        if (start + end < peers.size()) {
            end = start + end;
        } else {
            end = peers.size();
        }
        boolean isSwitch=ClientSettings.getInstance().isSwitchEnabled();
        VpnManager vm = VpnManager.getInstance();
        for (int i = start; i < end; i++) {
        	if(isSwitch){
				PeerInfo pi=(PeerInfo)peers.get(i);
				String peerDispName = pi.getDisplayName();// 取客户端id
				// With the switch on, peers without a display name are skipped, so a page can hold
				// fewer rows than requested, while countRecords still counts the whole list.
				if (peerDispName != null && !peerDispName.equals("")) {
					if (pi.isLocal() || !pi.isClient()
							|| !vm.isBlocked(peerDispName))
						rets.addElement(peers.get(i));
				}
        	}else{
        		rets.addElement(((PeerInfo) peers.get(i)));
        	}
        }
        return rets;
    }

    public int countRecords() throws RemoteException, SQLException {
        return peers.size();
    }
}
