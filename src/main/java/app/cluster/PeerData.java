/*
 * Cluster message tagged "peer" that copies one PeerInfo's fields for transfer and rebuilds a
 * PeerInfo on the receiving side. The constructor snapshots the PeerInfo, and writeTo and readFrom
 * serialize the fields in one fixed order. toPeerInfo looks up or creates the PeerInfo keyed by
 * the MAC bytes and overwrites its fields.
 */
package app.cluster;

import com.elviro.vpn.common.type.PeerInfo;

import java.io.DataInput;
import java.io.DataOutput;

import app.message.ClusterInfoMessage;

public class PeerData extends ClusterInfoMessage
{
	private String peerName="";
	private byte[] infoBytes;
	private String host="";
	private String address="";
	private int port=0;
	private String protocol="udp";
	private String group="";
	/**
	 * Carried over the wire, but toPeerInfo does not read it.
	 */
	private boolean local=true;
	
	
	public PeerData()
	{
		this.messageType="peer";
	}
	
	public PeerData(PeerInfo info,boolean local)
	{
		this();
		peerName=info.getDisplayName();
		infoBytes=info.getMacAddress();
		host=info.getBoundHostAddress();
		address=info.getRemoteHost();
		// A missing remote host becomes "" so writeUTF has a string to write.
		if(address==null)
		{
			address="";
		}
		port=info.getRemotePort();
		protocol=info.getProtocol();
		group=info.getInterfaceName();
		
		this.local = local;
	}
	
	@Override
	public void writeTo(DataOutput arg0) throws Exception
	{
		super.writeTo(arg0);
		arg0.writeUTF(peerName);
		org.jgroups.util.Util.writeByteBuffer(infoBytes, arg0);
		arg0.writeUTF(host);
		arg0.writeUTF(address);
		arg0.writeInt(port);
		arg0.writeUTF(protocol);
		arg0.writeUTF(group);
		arg0.writeBoolean(local);
	}

	@Override
	public void readFrom(DataInput arg0) throws Exception
	{
		super.readFrom(arg0);
		peerName=arg0.readUTF();
		infoBytes=org.jgroups.util.Util.readByteBuffer(arg0);
		host=arg0.readUTF();
		address=arg0.readUTF();
		port=arg0.readInt();
		protocol=arg0.readUTF();
		group=arg0.readUTF();
		// Every read must mirror writeTo's order and types exactly, or later fields shift.
		local=arg0.readBoolean(); 
	}
	
	@Override
	public String toString()
	{ 
		return this.peerName+"/"+this.host;
	}
	
	public PeerInfo toPeerInfo()
	{
		// Keyed by the MAC bytes, so repeated messages for one peer update the same instance.
		PeerInfo info=PeerInfo.getOrCreateByMac(infoBytes);
				
		// Only logs; the fields are overwritten regardless.
		if(info.isLocal()||info.getDisplayName().startsWith("SERVER"))
		{
			logger.error("You can use cluster message to set local peer,please check your code:"+this);
		}
		
		info.setUserName(peerName); 
		info.setBoundAddress(host);
		info.setRemoteHost(address);
		info.setRemotePort(port);
		// The transmitted protocol is not used here; the rebuilt peer always gets "Cluster" and is
		// left disabled.
		info.setProtocol("Cluster");
		info.setInterfaceName(group);
		
		info.setEnabled(false);
		
		// extraData is inherited and must be non-null here, since toString is called on it.
		info.setDomain(extraData.toString());
		
		return info;
	}

	public boolean isLocal()
	{
		return local;
	}

	public String getPeerName()
	{
		return peerName;
	}

	public byte[] getInfoBytes()
	{
		return infoBytes;
	}

	public void setInfoBytes(byte[] infoBytes)
	{
		this.infoBytes = infoBytes;
	}
}
