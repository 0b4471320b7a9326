/*
 * Cluster message tagged "dbuser" carrying a User record and an action, optionally followed by the
 * user's USB key binding. On write, the binding is fetched again from KeyBindingStore by username,
 * so extraInfo set by a caller is replaced. On read, the binding is filled in but not stored;
 * UserSyncHandler.syncUser saves it.
 */
package app.cluster;

import app.message.ClusterInfoMessage;
import app.dradevio.KeyBindingStore;
import app.dradevio.UsbBindInfo;

import com.elviro.vpn.common.type.User;

import java.io.DataInput;
import java.io.DataOutput;

public class UserSyncData extends ClusterInfoMessage
{
	private User user=null;
	private boolean includeExtra=false;
	private UsbBindInfo extraInfo=null;
	
	public UserSyncData()
	{
		this.messageType="dbuser";
	}
	
	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	@Override
	public void writeTo(DataOutput arg0) throws Exception
	{
		super.writeTo(arg0);
		// The flag goes first so readFrom knows whether binding fields follow the user fields.
		arg0.writeBoolean(includeExtra);
		
		// Every string field of the user must be non-null for writeUTF.
		arg0.writeInt(user.getUid());
		arg0.writeInt(user.getGroupid());
		arg0.writeUTF(user.getUsername());
		arg0.writeUTF(user.getPassword());
		arg0.writeUTF(user.getIp());
		arg0.writeInt(user.getIptype());
		arg0.writeUTF(user.getEmail());
		arg0.writeUTF(user.getFullname());
		arg0.writeUTF(user.getAddress());
		arg0.writeUTF(user.getDetail());
		
		if(includeExtra)
		{
			// With includeExtra set, the store must hold a binding for this username at write
			// time, since the next lines dereference it.
			extraInfo=KeyBindingStore.get(user.getUsername());
			arg0.writeUTF(extraInfo.getUsbPid());
			arg0.writeUTF(extraInfo.getUserPin());
			arg0.writeUTF(extraInfo.getSoPin());
			arg0.writeUTF(extraInfo.getTokenKey());
			arg0.writeBoolean(extraInfo.isMobile());
		}
	}

	@Override
	public void readFrom(DataInput arg0) throws Exception
	{
		super.readFrom(arg0);
		user=new User();
		includeExtra=arg0.readBoolean();
		user.setUid(arg0.readInt());
		user.setGroupid(arg0.readInt());
		user.setUsername(arg0.readUTF());
		user.setPassword(arg0.readUTF());
		user.setIp(arg0.readUTF());
		user.setIptype(arg0.readInt());
		user.setEmail(arg0.readUTF());
		user.setFullname(arg0.readUTF());
		user.setAddress(arg0.readUTF());
		user.setDetail(arg0.readUTF());
		
		if(includeExtra)
		{
			// Reuses the locally stored binding when there is one, else a new one; the received
			// PID, PINs, token key and mobile flag then replace its values.
			extraInfo=KeyBindingStore.get(user.getUsername());
			if(extraInfo==null)
			{
				extraInfo=new UsbBindInfo();
			}
			extraInfo.setUserName(user.getUsername());
			extraInfo.setUsbPid(arg0.readUTF());
			extraInfo.setUserPin(arg0.readUTF());
			extraInfo.setSoPin(arg0.readUTF());
			extraInfo.setTokenKey(arg0.readUTF());
			extraInfo.setMobile(arg0.readBoolean());
		}
	}

	public boolean isIncludeExtra()
	{
		return includeExtra;
	}

	public void setIncludeExtra(boolean includeExtra)
	{
		this.includeExtra = includeExtra;
	}

	public UsbBindInfo getExtraInfo()
	{
		return extraInfo;
	}

	public void setExtraInfo(UsbBindInfo extraInfo)
	{
		this.extraInfo = extraInfo;
	}
}
