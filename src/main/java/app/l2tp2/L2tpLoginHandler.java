/*
 * Decides whether an L2TP/IPsec client session may log in and keeps the PeerInfo registry in step
 * with it. A session passes at once when its MAC already maps to a peer at the same public address
 * and port. Otherwise verifyLogin checks authorization and the licensed user limit, removes stale
 * entries, and registers a new peer. That peer is then announced to the client, to other peers
 * and, in service mode, to the cluster. checkPassword and getPassword decrypt ENC:-prefixed
 * passwords and encrypt plaintext ones on first read. handleIncoming drops the named peer, and
 * handleOutgoing refreshes the peer's created time.
 */
package app.l2tp2;

import app.cluster.ClusterNode;
import app.l2tp.L2tpClientSession;
import features.FeatureFlags;
import app.logging.LogConfig;
import persistence.DataStore;

import com.elviro.common.CommonUtils;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserRepository;

import net.milenex.L2tpAdapter;
import net.milenex.PacketHandler;

import org.apache.log4j.Logger;

public class L2tpLoginHandler implements PacketHandler {
	private static Logger log = LogConfig.getLogger(L2tpLoginHandler.class);

	public void handleOutgoing(L2tpClientSession clientSession) {
		// A session with no peer for its virtual MAC is ignored.
		PeerInfo peer = PeerInfo.findByMac(clientSession.getVirtualMac().getBytes());
		if(peer!=null)
		{
			peer.updateCreatedTime();
		}
	}

	public boolean accepts(L2tpClientSession clientSession) {
		boolean isOk=verifyLogin(clientSession);
		if(!isOk)
		{
			return isOk;
		}
		return isOk;
	}
	
	private boolean verifyLogin(L2tpClientSession clientSession)
	{
		byte[] macAddress=clientSession.getVirtualMac().getBytes();
		PeerInfo peer=PeerInfo.findByMac(macAddress);

		if(peer!=null)
		{
			// The same MAC from the same public address and port counts as already logged in, so
			// none of the checks below run again.
			if(peer.getRemotePort()==clientSession.getPortOrDefault() && peer.getRemoteAddress().equals(clientSession.getPublicAddress()))
			{
				return true;
			}
			else
			{
				// A known MAC from a new address or port is handled as a fresh login after its old
				// entry is removed.
				PeerInfo.removePeer(peer);
			}
		}
		
		//验证IPsec连接的用户名
		String username=clientSession.getClientName();
		if(VpnManager.getInstance().isAuthorized(username))
		{
			// A username can be online only once, so an earlier peer under this name is removed
			// before counting.
			PeerInfo oldPeer=PeerInfo.findByName(username);
			if(oldPeer!=null)
			{
				PeerInfo.removePeer(oldPeer);
			}
			//检查用户数是否大于license的限制
			int x=PeerInfo.recountEnabled();
			// Refuses once the enabled count reaches the license limit. With a limit of 10, 9
			// enabled peers still admit this user as the tenth, while 10 gives 10 > 9 and a
			// refusal after a one-second pause.
			if(x > FeatureFlags.getInstance().getLicenseInfo().getConcurrentUsers()-1 )
			{
				log.warn("Concurrent client number is more than license limitation.Server can't let the user("+username+") login.");
				CommonUtils.sleep(1000);
				return false;
			}
			
			//如果是客户端的新地址，则需要删除老的地址
			PeerInfo macPeer=PeerInfo.findByMac(macAddress);
			if(macPeer!=null)
			{
				PeerInfo.removePeer(macPeer);
			}
			PeerInfo newPeer = PeerInfo.getOrCreateByMac(macAddress);
			newPeer.setUserName(username);
			newPeer.setTag("");
			
			// The session port serves as both VPN and remote port, and the public address becomes
			// the remote host.
			newPeer.setVpnPort(clientSession.getPortOrDefault());
			newPeer.setRemotePort(clientSession.getPortOrDefault());
			newPeer.setRemoteHost(clientSession.getPublicAddress().getHostAddress());
			
			newPeer.setBoundAddress(clientSession.getVirtualAddress().getHostAddress());
			newPeer.setLocalPort(4);
			newPeer.setInterfaceName("2.0");
			newPeer.setProtocol("L2TP(IPsec)");
			newPeer.setConnection(L2tpAdapter.getInstance());
			newPeer.updateCreatedTime();
			newPeer.setActive(true);
			
			// The new client first receives the local peer's info. Then all peers are told about
			// the newcomer and event 3 is posted.
			MessageSender.sendPeerInfo(PeerInfo.getLocalInfo(),
					newPeer);
			
			MessageSender.broadcastPeer(newPeer, true);
			EventMessage.postEvent(3);

			 if(ClientSettings.getInstance().isServiceMode())
			 {
				 ClusterNode.getInstance().notifyPeerOnline(newPeer,true);
			 }
			 
			 if(log.isDebugEnabled())
				{
					log.debug("Send login ok to:"+username);
				}
			 
			if(log.isInfoEnabled())
			{
				log.info(newPeer.getDisplayName()+" login successfully! The client is L2TP(IPsec) client");
				
				log.info("login from "+clientSession.getPublicAddress()+"/"+clientSession.getPortOrDefault());
			}
			return true;
		}
		else
		{
			// Unauthorized logins are refused either way; the blocked check only chooses the log
			// message.
			if(VpnManager.getInstance().isBlocked(username))
			{
				log.warn("The blocked user("+username+") want to login! System refused this request.");
			}
			else{
				log.warn(username+" want to login , but the password or user name  is wrong!");
			}
			
			return false;
		}
		
	}

	public boolean checkPassword(String username, String password) {
		User user=UserRepository.findUser(username);
    	try{
    		if(user!=null)
    		{
    			String pwd=user.getPassword();
    			// An ENC: value is stripped and decrypted. A plaintext value is compared as is but
    			// re-saved encrypted, so later reads take the ENC: path.
    			if(pwd.startsWith("ENC:"))
    			{
    				pwd=pwd.substring(4);
    				pwd=PasswordEncryptor.getInstance().decrypt(pwd);
    			}
    			else
    			{
    				user.setPassword("ENC:"+PasswordEncryptor.getInstance().encrypt(pwd));
    				DataStore.save(user);
    			}
    			if(pwd.equals(password))
    			{
    				return true;
    			}
    			else
    			{
    				log.warn("The password for user \""+username+"\" is wrong.");
    				return false;
    			}
    		}
    		else
    		{
    			log.warn("Can't find information for user name: "+username);
    			return false;
    		}
    		
    		
    	}catch(Exception ex)
    	{
    		// Any exception from lookup, decryption or saving is logged and counts as a failed
    		// check.
    		log.error(ex,ex);
    		return false;
    	}
	}
	
	public String getIp(String username) {
		User user=UserRepository.findUser(username);
    	try{
    		if(user!=null)
    		{
    			// Returns null when the user is unknown or the lookup throws.
    			return user.getIp();
    		}
    		else
    		{
    			log.warn("Can't find information for user name: "+username);
    			return null;
    		}
    		
    		
    	}catch(Exception ex)
    	{
    		log.error(ex,ex);
    		return null;
    	}
	}

	public void handleIncoming(L2tpClientSession clientSession) {
		// Removes the peer by the session's client name and logs how many peers remain enabled.
		PeerInfo.removeByName(clientSession.getClientName());
		log.info("Corrent online users number: "+PeerInfo.recountEnabled());
		
	}
	
	/**
	 * Returns the plaintext password by the same decrypt-or-migrate rule as checkPassword; null
	 * means an unknown user or a failure.
	 */
	public String getPassword(String userName) {
		User user=UserRepository.findUser(userName);
    	try{
    		if(user!=null)
    		{
    			String pwd=user.getPassword();
    			if(pwd.startsWith("ENC:"))
    			{
    				pwd=pwd.substring(4);
    				
    				pwd=PasswordEncryptor.getInstance().decrypt(pwd);
    			}
    			else
    			{
    				user.setPassword("ENC:"+PasswordEncryptor.getInstance().encrypt(pwd));
    				DataStore.save(user);
    			}
    			return pwd;
    		}
    		else
    		{
    			log.warn("Can't find password information for user name: "+userName);
    			return null;
    		}
    		
    		
    	}catch(Exception ex)
    	{
    		log.error(ex,ex);
    		return null;
    	}
	}
}
