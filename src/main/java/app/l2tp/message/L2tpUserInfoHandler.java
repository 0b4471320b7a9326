/*
 * Handles the user-profile messages passed between a client and its gateway, dispatching incoming
 * messages by numeric type and building the replies. A client asks with sendInfoRequest (type
 * 114), and the gateway answers through sendUserInfo with type 115, which the client applies in
 * handleUserInfo. A client pushes changes with sendVersionInfo (type 112). The gateway stores them
 * in handleUserUpdate and answers with type 113, whose returncode onMessage turns into event 17.
 * getInstance must be called for the handler to be registered with MessageSender.
 */
package app.l2tp.message;

import app.logging.LogConfig;
import persistence.DataStore;

import com.elviro.common.DelimitedParams;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.MessageListener;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserRepository;

import java.net.DatagramPacket;
import java.util.Properties;

import org.apache.log4j.Logger;

public class L2tpUserInfoHandler implements MessageListener {
	private static Logger log = LogConfig.getLogger(L2tpUserInfoHandler.class);
	
	private static L2tpUserInfoHandler instance=null;
	/**
	 * Creates the instance on first use and registers it as a MessageSender listener only then, so
	 * later calls return the same object without registering it again.
	 */
	public static L2tpUserInfoHandler getInstance()
	{
		if(instance==null)
		{
			instance=new L2tpUserInfoHandler();
			
			MessageSender.addListener(instance);
		}
		return instance;
	}
	
	
	/**
	 * The sender is found by the publickKey bytes through PeerInfo.findByMac. Messages from a
	 * sender with no PeerInfo entry are dropped before the type is read, and unknown types fall
	 * through untouched.
	 */
	public void onMessage(int messageType, byte[] publickKey, String params,
			byte[] messageBody, DatagramPacket pkt) {
		PeerInfo theUser = PeerInfo.findByMac(publickKey);
		if(theUser==null)
			return;
		
		switch(messageType)
		{
		case 112:
			handleUserUpdate(theUser,params);
			break;
		case 111:
				if(ClientSettings.getInstance().isClientMode())
				{
					EventMessage.postEvent(12);
				}
			break;
		case 113:
			String rc=DelimitedParams.getString(params, "returncode");

			// handleUserUpdate sends returncode 1 on success and 0 otherwise, so any value but "1"
			// posts event 17 with detail -1.
			if(rc.equals("1"))
			{
				EventMessage.postEvent(17);
			}
			else
			{
				EventMessage.postEventWithDetail(17, -1, null, null);
			}
			break;
		case 114:
			sendUserInfo(theUser,null);
			break;
		case 115:
			handleUserInfo(params);
			break;
		case 98:
			// Refreshes the sender's record from its own report: private IPs become the tag,
			// nattype is parsed into the local port, and the peer is broadcast.
			theUser.setTag(DelimitedParams.getString(params, "privateips"));
			theUser.parseLocalPort(DelimitedParams.getString(params, "nattype"));
			MessageSender.broadcastPeer(theUser,true);
			break;
		}
	}
	public static final void sendInfoRequest() {
		PeerInfo peer=PeerInfo.getLocalInfo();
		MessageSender.sendMessage(peer,peer.getGatewayAddress(),peer.getTimeout(),
				114,"",null);
	}
	
	
	
	public static final void sendUserInfo(PeerInfo peer,User user)
	{
		// With a null user, the account is looked up by the peer's display name; if there is none,
		// no reply is sent.
		if(user==null)
			user=UserRepository.findUser(peer.getDisplayName());
		if(user==null)
			return;
		
		// send the user's email, full name and address to the peer
		java.util.Properties p=new java.util.Properties();
    	p.put("email", user.getEmail());
    	p.put("fullname", user.getFullname());
    	p.put("address", user.getAddress());
    	
    	// The version key carries the local peer's interface name and is appended after the
    	// delimited properties.
    	String s=DelimitedParams.toDelimitedString(p)+"version"+"="+PeerInfo.getLocalInfo().getInterfaceName();
    	
    	
    	MessageSender.sendTo(peer.getRemoteAddress(), peer.getRemotePort(), 115, s, peer.getConnection());
	}
	
	public static final void handleUserInfo(String params)
	{
		// update local user information
		Properties props=DelimitedParams.parseProperties(params);
		
		User u=ClientSettings.getInstance().getCurrentUser();
		PeerInfo p=PeerInfo.getLocalInfo();
		u.setUsername(p.getDisplayName());
		// the login dialog keeps the password as the local peer's extra info
		u.setPassword(p.getExtraInfo());
		
		// Keys missing from params set the matching field of the current user to null.
		u.setEmail((String)props.get("email"));
		u.setFullname((String)props.get("fullname"));
		u.setAddress((String)props.get("address"));
		EventMessage.postEvent(15);
	}
	public static final void sendVersionInfo(Properties versionInfo)
	{
		
		// Sent to the gateway as type 112. The receiving handleUserUpdate rejects the whole update
		// unless versionInfo has password, email, fullname and address.
		String s=DelimitedParams.toDelimitedString(versionInfo)+"version"+"="+PeerInfo.getLocalInfo().getInterfaceName();
    	PeerInfo peer=PeerInfo.getLocalInfo();
    	MessageSender.sendMessage(peer,peer.getGatewayAddress(),peer.getTimeout(),112,s,null);
	}
	
	public static final  void handleUserUpdate(PeerInfo peer,String params) {
		User u=UserRepository.findUser(peer.getDisplayName());
		// An unknown display name returns without any reply, so the client never gets a type 113
		// answer.
		if(u==null)
			return;
		Properties props=DelimitedParams.parseProperties(params);
		
		String password=(String)props.get("password");
		String email=(String)props.get("email");
		String fullname=(String)props.get("fullname");
		String address=(String)props.get("address");
		
		boolean f=true;
		// Nothing is changed and returncode 0 is sent when any of the four fields is missing.
		if(password==null || email==null || fullname==null || address==null)
			f=false;
		// Update user with given parameters
		if(f) try{
			
			// The ENC: prefix marks an encrypted password; L2tpLoginHandler strips these four
			// characters before decrypting.
			u.setPassword("ENC:"+PasswordEncryptor.getInstance().encrypt(password));
			u.setEmail(email);
			u.setFullname(fullname);
			u.setAddress(address);
			DataStore.save(u);
		}
		catch(Exception e)
		{
			log.error(e,e);
			f=false;
		}
		// Send the result to the client
    	String s="version="+PeerInfo.getLocalInfo().getInterfaceName()+","+"returncode"+"="+(f?1:0);
    	
    	
    	// The reply reads, for example, version=<interface name>,returncode=1 and goes straight to
    	// the peer's remote address and port.
    	MessageSender.sendTo(peer.getRemoteAddress(), peer.getRemotePort(), 113, s, peer.getConnection());
	}
}
