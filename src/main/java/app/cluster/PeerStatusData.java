/*
 * Cluster message tagged "peerstatus" carrying a list of PeerData. loadPeers fills it from local
 * PeerInfo objects. writeTo sends the count followed by each peer, and readFrom reads the count
 * and then that many peers.
 */
package app.cluster;

import app.message.ClusterInfoMessage;

import com.elviro.vpn.common.type.PeerInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

public class PeerStatusData extends ClusterInfoMessage
{
	private List<PeerData> peers=new ArrayList<PeerData>();
	private int peerCount=0;
	
	public PeerStatusData()
	{
		messageType="peerstatus";
	}
	
	public void loadPeers(List<PeerInfo> left)
	{
		PeerData tmp=null;
		
		for(PeerInfo info : left)
		{
			// Skips disabled peers and those with an empty display name or bound host address.
			if(!info.isEnabled() || info.getDisplayName().equals("")||info.getBoundHostAddress().equals(""))
			{
				continue;
			}
			
			tmp=new PeerData(info,true);
			// the list actually holds PeerData entries, added through the raw type
			((List)peers).add(tmp);
		}
		
		// peerCount is set only here and in readFrom, and writeTo sends it as the number of
		// entries the reader will expect.
		peerCount=peers.size();
	}
	
	public List<PeerData> getPeers()
	{
		return peers;
	}

	@Override
	public void writeTo(DataOutput arg0) throws Exception
	{
		super.writeTo(arg0);
		arg0.writeInt(peerCount);
		
		for(PeerData peer:(List<PeerData>)(List)peers)
		{
			peer.writeTo(arg0);
		}
	}

	@Override
	public void readFrom(DataInput arg0) throws Exception
	{
		super.readFrom(arg0);
		
		peerCount=arg0.readInt();
		PeerData tmp=null;
		
		// New entries are appended to whatever the list already holds.
		for(int i=0;i<peerCount;i++)
		{
			tmp=new PeerData();
			tmp.readFrom(arg0);
			((List)peers).add(tmp);
		}
	}
	
	public int getPeerCount()
	{
		return peerCount;
	}

}
