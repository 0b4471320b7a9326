/*
 * Bridges local user changes and the cluster. handleSync is the outgoing hook: for a User it
 * builds a UserSyncData with the action and any USB binding and sends it through ClusterNode.
 * syncUser is the receiving side: it applies the user through SyncUtil, posts an event, then saves
 * the binding if one came along.
 */
package app.cluster;

import app.sync.SyncCallback;
import app.sync.SyncUtil;
import app.dradevio.KeyBindingStore;
import app.dradevio.UsbBindInfo;

import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.type.User;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class UserSyncHandler implements SyncCallback
{
	private static Logger logger=LogConfig.getLogger(UserSyncHandler.class);
	
	public void handleSync(Object userObj, String action, String objectName,Hashtable trans)
	{
		Object value = null;
		// Objects other than User are ignored.
		if((userObj instanceof User))
		{
			User user=(User)userObj;
			UserSyncData data=new UserSyncData();
			data.setUser(user);
			data.setAction(action);
			
			UsbBindInfo bind=KeyBindingStore.get(user.getUsername());
			if(bind!=null)
			{
				// The flag decides whether UserSyncData.writeTo appends binding fields, which it
				// reads again from the store itself.
				data.setIncludeExtra(true);
				data.setExtraInfo(bind);
			}
			
			ClusterNode.getInstance().sendUserSync(data);
			return;
		}
	}
	
	/**
	 * Copies every field except uid.
	 */
	private static void copyUser(User from,User to)
	{
		to.setGroupid(from.getGroupid());
		to.setUsername(from.getUsername());
		to.setPassword(from.getPassword());
		to.setIp(from.getIp());
		to.setIptype(from.getIptype());
		to.setEmail(from.getEmail());
		to.setFullname(from.getFullname());
		to.setAddress(from.getAddress());
		to.setDetail(from.getDetail());
	}
	
	public static void syncUser(UserSyncData user)
	{
		try
		{
			logger.info("Ready to sync("+user.getAction()+") user:" + user.getUser().getUsername());
			if (logger.isDebugEnabled()) logger.debug(user+"  user name:"+user.getUser().getUsername());
			// The user is applied before the binding is saved; if this throws, the binding is not
			// saved and the error is only logged.
			SyncUtil.sync(user.getUser(),user.getAction(), null,null,false);
			
			EventMessage.postEvent(17);
		
			if(user.isIncludeExtra())
			{
				KeyBindingStore.save(user.getExtraInfo());
			}
			
		}
		catch(Exception localException)
		{
			logger.error(localException,localException);
		}
	}
	
	
}
