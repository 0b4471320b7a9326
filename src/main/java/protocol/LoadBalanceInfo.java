/*
 * Describes one cluster node and serializes it for JGroups as a Streamable. Several accessors are
 * aliases: getNodeName, getName and getPrefer all read nodeName, and publicPort backs both the
 * public and the listen port. update and readFrom replace the same eight fields, while username,
 * type and lastSeen stay local.
 */
package protocol;

import java.io.DataInput;
import java.io.DataOutput;

import org.jgroups.util.Streamable;

/**
 * One VPN node of the cluster as the load balancer and the node list see it: its name, public
 * address, load (the peers it serves) and traffic. The nodes send it in the heartbeat's "update";
 * a load-balancer reply carries its toString form.
 */
public class LoadBalanceInfo implements Streamable {
	/**
	 * username and type are never written, so a received copy keeps "" and "VPN".
	 */
	private String username = "";
	private String nodeName = "";
	private String type = "VPN";
	private String publicIp = "";
	private int publicPort = 0;
	private boolean active = true;
	private int load = 0;
	private int maxLoad = 0;
	private long uploadRate = 0;
	private long downloadRate = 0;
	/**
	 * Starts at construction time, so a new or received info counts as just seen until touch or
	 * setLastSeen moves it.
	 */
	private long lastSeen = System.currentTimeMillis();

	public LoadBalanceInfo() {
	}

	public LoadBalanceInfo(String username, String nodeName, String ip, int port, int load) {
		this.username = username;
		this.nodeName = nodeName;
		this.publicIp = ip;
		this.publicPort = port;
		this.load = load;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getName() {
		return nodeName;
	}

	public void setName(String name) {
		this.nodeName = name;
	}

	public String getType() {
		return type;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public void setPublicPort(int publicPort) {
		this.publicPort = publicPort;
	}

	public void setListenPort(int port) {
		this.publicPort = port;
	}

	public int getListenPort() {
		return publicPort;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** A node takes clients while it is active. */
	public boolean isAlive() {
		return active;
	}

	public Boolean getStatus() {
		return Boolean.valueOf(active);
	}

	public int getLoad() {
		return load;
	}

	/**
	 * Sets the same field that getLoad reads.
	 */
	public void setPeerCount(int peerCount) {
		this.load = peerCount;
	}

	/** Counts a client sent to this node until its next update tells the real load. */
	public void incrementLoad() {
		// The next update or readFrom replaces the counted value.
		load++;
	}

	public int getMaxLoad() {
		return maxLoad;
	}

	public void setMaxLoad(int maxLoad) {
		this.maxLoad = maxLoad;
	}

	/** A client prefers a node by its name. */
	public String getPrefer() {
		return nodeName;
	}

	public void setUploadRate(long uploadRate) {
		this.uploadRate = uploadRate;
	}

	public void setDownloadRate(long downloadRate) {
		this.downloadRate = downloadRate;
	}

	public long getUploadSpeed() {
		return uploadRate;
	}

	public long getDownloadSpeed() {
		return downloadRate;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public void touch(long time) {
		this.lastSeen = time;
	}

	public boolean isSameHost(LoadBalanceInfo other) {
		// Compares address and port only, so two entries with different node names still match. A
		// null publicIp here throws NullPointerException.
		return publicIp.equals(other.publicIp) && publicPort == other.publicPort;
	}

	/** Takes the node's state from a newer report of the same node. */
	public void update(LoadBalanceInfo other) {
		// lastSeen, username and type are left as they are.
		nodeName = other.nodeName;
		publicIp = other.publicIp;
		publicPort = other.publicPort;
		active = other.active;
		load = other.load;
		maxLoad = other.maxLoad;
		uploadRate = other.uploadRate;
		downloadRate = other.downloadRate;
	}

	public void writeTo(DataOutput out) throws Exception {
		// writeUTF throws NullPointerException on a null string and UTFDataFormatException above
		// 65535 encoded bytes.
		out.writeUTF(nodeName);
		out.writeUTF(publicIp);
		out.writeInt(publicPort);
		out.writeBoolean(active);
		out.writeInt(load);
		out.writeInt(maxLoad);
		out.writeLong(uploadRate);
		out.writeLong(downloadRate);
	}

	public void readFrom(DataInput in) throws Exception {
		// The read order mirrors writeTo field by field; reordering either side shifts every later
		// value.
		nodeName = in.readUTF();
		publicIp = in.readUTF();
		publicPort = in.readInt();
		active = in.readBoolean();
		load = in.readInt();
		maxLoad = in.readInt();
		uploadRate = in.readLong();
		downloadRate = in.readLong();
	}

	@Override
	public String toString() {
		return "nodename=" + nodeName + ",ip=" + publicIp + ",port=" + publicPort + ",load=" + load;
	}
}
