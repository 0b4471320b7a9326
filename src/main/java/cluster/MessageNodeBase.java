/*
 * Wraps one JGroups channel for a cluster member. Outgoing messages are turned into bytes with
 * Util.streamableToByteBuffer. Incoming bytes are read first as a ClusterInfoMessage to check
 * category and action, and then, for loadbalancing/update, read again as a ClusterEnvelope to get
 * the LoadBalanceInfo report. nodeList is shared between the JGroups receive thread and callers.
 * joinCluster must run before sending; until then, messages are logged and dropped.
 */
package cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.util.Util;

import app.logging.LogConfig;
import app.message.ClusterInfoMessage;
import app.settings.SettingStore;
import protocol.ClusterEnvelope;
import protocol.LoadBalanceInfo;

/**
 * A member of the cluster group (the VPN nodes and the load balancer). It sends and receives
 * ClusterInfoMessages over one JGroups channel, keeps the list of nodes from their "update"
 * reports and tells its subclass of joined and departed members. The node settings live in
 * cluster.properties in the working directory.
 */
public class MessageNodeBase extends ReceiverAdapter {
	public static final String CLUSTER_NAME = "vpncluster";

	protected static Logger logger = LogConfig.getLogger(MessageNodeBase.class);
	/**
	 * Static fields initialise in order, so config is loaded before master reads it. The settings
	 * are read once, when the class loads.
	 */
	protected static SettingStore config = getSettings();
	protected static boolean master = config.getBoolean("master", false);

	/**
	 * A Vector synchronizes each add and remove. Iteration is not atomic, though, so getLoadInfo
	 * locks the list while it walks it.
	 */
	protected List<LoadBalanceInfo> nodeList = new Vector<LoadBalanceInfo>();
	/** The same list under the name the VPN node uses. */
	protected List<LoadBalanceInfo> loadInfos = nodeList;

	private String nodeName = "";
	private JChannel channel = null;
	private View lastView = null;

	public static SettingStore getSettings() {
		return SettingStore.getInstance("cluster.properties");
	}

	public String getNodeName() {
		return nodeName;
	}

	protected void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * The live list is returned, not a copy. A caller that iterates it should synchronize on it.
	 */
	public List getNodes() {
		return nodeList;
	}

	public LoadBalanceInfo getLoadInfo(String name) {
		// A linear search by node name under the list's lock. It returns the first match, or null.
		synchronized (nodeList) {
			for (LoadBalanceInfo info : nodeList) {
				if (info.getNodeName().equals(name)) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Connects to the group under the given member name, over the JGroups default stack (UDP
	 * multicast; -Djgroups.bind_addr picks the interface).
	 */
	public void joinCluster(String name) {
		setNodeName(name);
		try {
			channel = new JChannel();
			channel.setName(name);
			// A member does not receive its own broadcasts, so a node never processes its own
			// update report.
			channel.setDiscardOwnMessages(true);
			channel.setReceiver(this);
			// Any exception from creating or connecting the channel is logged and not rethrown.
			channel.connect(CLUSTER_NAME);
			logger.info("Joined cluster " + CLUSTER_NAME + " as " + name);
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/** To every other member. */
	public void send(ClusterInfoMessage msg) {
		// A null destination makes JGroups deliver the message to every member.
		sendTo(null, msg);
	}

	public void sendMessage(ClusterInfoMessage msg) {
		send(msg);
	}

	public void sendTo(Address destination, ClusterInfoMessage msg) {
		if (channel == null) {
			logger.warn("Not in the cluster, message dropped: " + msg.getCategory() + "/" + msg.getAction());
			return;
		}
		try {
			channel.send(new Message(destination, Util.streamableToByteBuffer(msg)));
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/** Takes in the nodes' "update" reports; other messages are the subclass's. */
	@Override
	public void receive(Message msg) {
		try {
			ClusterInfoMessage info = (ClusterInfoMessage) Util.streamableFromByteBuffer(ClusterInfoMessage.class,
					msg.getBuffer(), msg.getOffset(), msg.getLength());
			if (info.getCategory().equals("loadbalancing") && info.getAction().equals("update")) {
				// The same buffer is read a second time as a ClusterEnvelope, so an update message
				// must decode as both types.
				ClusterEnvelope envelope = (ClusterEnvelope) Util.streamableFromByteBuffer(ClusterEnvelope.class,
						msg.getBuffer(), msg.getOffset(), msg.getLength());
				LoadBalanceInfo report = envelope.getInfo();
				LoadBalanceInfo known = getLoadInfo(report.getNodeName());
				// The first report under a name adds that object to the list. Later reports update
				// the known object in place and stamp it with the time of receipt.
				if (known == null) {
					nodeList.add(report);
					onNodeAdded(report);
				} else {
					known.update(report);
					known.touch(System.currentTimeMillis());
					onNodeUpdated(known);
				}
			}
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Hooks for subclasses. By default, an added node is only logged, and an update does nothing.
	 */
	protected void onNodeAdded(LoadBalanceInfo info) {
		logger.info("Cluster node added: " + info);
	}

	protected void onNodeUpdated(LoadBalanceInfo info) {
	}

	@Override
	public void viewAccepted(View view) {
		logger.info("Cluster view: " + view);
		// On the first view, before is empty, so every member counts as joined, this node
		// included.
		List<Address> before = lastView == null ? new ArrayList<Address>() : lastView.getMembers();
		lastView = view;
		for (Address member : view.getMembers()) {
			if (!before.contains(member)) {
				onMemberJoined(member, view);
			}
		}
		for (Address member : before) {
			if (!view.getMembers().contains(member)) {
				// onMemberLeft looks nodes up by name. A node is dropped only when its address, as
				// a string, equals the name in its reports.
				onMemberLeft(member.toString(), view);
			}
		}
		// Runs after all join and leave hooks for this view.
		onViewAccepted(CLUSTER_NAME, view);
	}

	protected void onMemberJoined(Address member, View view) {
	}

	/** Drops the node that left from the node list. */
	protected void onMemberLeft(String address, View view) {
		LoadBalanceInfo info = getLoadInfo(address);
		if (info != null) {
			nodeList.remove(info);
		}
	}

	protected void onViewAccepted(String groupname, View view) {
	}
}
