/*
 * Fills the PeerInfo registry with 2000 test peers, each with a random MAC, user names pt-0000 to
 * pt-1999, UDP, a bound address from a generated list, a fixed remote host and interface name, and
 * remote ports 10000 to 11999.
 */
package test.peer;

import com.elviro.vpn.common.type.PeerInfo;

import java.util.List;

import peer.PeerInfoFactory;

import app.net3.NetUtils;

public class PeerTestDataGenerator {

    public static void createTestPeers() {
        // Only the first 2000 entries are used, so the list must hold at least that many or ip.get
        // throws.
        List<String> ip = PeerInfoFactory.generatePeers("255.255.0.0","192.168.230.1", 3000);
        System.out.println("ip's size:"+ip.size());
        for(int i = 0;i<2000;i++){
            byte[] mac = NetUtils.randomMacBytes();
            PeerInfo info = PeerInfo.getOrCreateByMac(mac);
            // Pads the index to four digits: 7 gives "0007", 42 gives "0042", 1999 stays "1999".
            String indexStr;
            if(i<10)
                indexStr="000"+i;
            else if(i<100){
                indexStr="00"+i;
            }else if(i<1000){
                indexStr="0"+i;
            }else{
                indexStr=""+i;
            }
            info.setUserName("pt-"+indexStr);
            info.setProtocol("UDP");
            info.setBoundAddress(ip.get(i));
            info.setRemoteHost("192.168.1.1");
            info.setInterfaceName("2.5.1.1");
            info.setRemotePort(10000+i);
        }
    }
}
