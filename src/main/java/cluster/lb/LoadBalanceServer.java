/*
 * Runs a cluster load-balancer node that takes encrypted UDP requests, picks a live cluster member
 * for each host query, and replies to the sender. start2 starts a listener that fills
 * requestQueue, a RequestWorker that drains it, and a timer that sends cluster heartbeats; it then
 * joins the cluster under a name ending "(LBS)". Members come from the inherited nodeList. Node
 * additions and view changes both post event 100. The worker dispatches on each packet's first
 * byte, and only query messages get a reply.
 */
package cluster.lb;

import com.elviro.common.DelimitedParams;
import com.elviro.common.ByteUtils;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.net3.FilteringDatagramSocket;
import app.net3.UdpListenerThread;
import app.net3.AesDatagramSocket;
import app.net3.PacketQueue;

import net.jalvovik.DatagramHolder;

import app.logging.LogConfig;

import org.apache.log4j.Logger;
import org.jgroups.View;
import org.jgroups.util.Util;

import cluster.MessageNodeBase;
import app.message.ClusterInfoMessage;
import protocol.LoadBalanceInfo;

/**
 * This class runs on the cluster load-balancing server and handles the
 * host queries from the JALRERO server. It uses JGroups to register itself
 * to the cluster.
 */
public class LoadBalanceServer extends MessageNodeBase {
	private static Logger log = LogConfig.getLogger(UdpListenerThread.class);

	private boolean running = true;

	private PacketQueue requestQueue = new PacketQueue(3000,
			"LBClientRequestQueue");

	private int policy = 0;

	/**
	 * The only instance should be created in application
	 */
	private static LoadBalanceServer instance = new LoadBalanceServer();

	public static LoadBalanceServer getInstance() {
		return instance;
	}

	/**
	 * private constructor, only be instantiated once
	 */
	private LoadBalanceServer() {
		// The strategy is read once, from "loadbPolicy", defaulting to STRATEGY_LOAD; later config
		// changes are not seen.
		policy = ServerConfig.getInt(
				"loadbPolicy",
				LoadBalancePolicy.STRATEGY_LOAD);

	}

	/**
	 * Posts a cluster event after a node has been added.
	 */
	@Override
	protected void onNodeAdded(LoadBalanceInfo sni) {
		super.onNodeAdded(sni);
		EventMessage.postEvent(100);
	}
	
    /**
     * Depending on the load-balancing polity select a proper server for
     * the coming client.
     * @param request the client's username and preferred server
     * @return the selected server, or null if none fits
     */
	private LoadBalanceInfo selectServer(LoadBalanceRequest request) {

		// This is the starting minimum, so a node whose load is 99999 or more is never picked by
		// min-load selection.
		int min_load = 99999;
		LoadBalanceInfo lbi = null;

		if(log.isDebugEnabled()) {
			log.debug("the loadbalancing server policy is " + LoadBalancePolicy.policyName(policy));
		}

		if (policy == LoadBalancePolicy.STRATEGY_LOAD) {
			
			// Min-load uses strict <, so the first node wins a tie; live loads 3, 1, 1 pick the
			// second node.
			for (LoadBalanceInfo server : (List<LoadBalanceInfo>) (List) nodeList) {
				if (!server.isAlive())
					continue;

				if (server.getLoad() < min_load) {
					min_load = server.getLoad();
					lbi = server;
				}
			}
			// lbi is null here when no node is alive.
			log.info("Min Load:" + min_load + "  host:" + lbi);
		}
		else if(policy == LoadBalancePolicy.STRATEGY_ONE_BY_ONE) {
			// Every live node below its max load overwrites lbi, so the last qualifying node in
			// list order wins; loads/max of 5/10, 10/10 and 2/10 pick the third.
			for (LoadBalanceInfo server : (List<LoadBalanceInfo>) (List) nodeList) {
				if (!server.isAlive())
					continue;

				if (server.getLoad() < server.getMaxLoad()) {
					lbi = server;
				}
			}
		}
		else if(policy == LoadBalancePolicy.STRATEGY_CLIENT_PREFER) {
			for (LoadBalanceInfo server : (List<LoadBalanceInfo>) (List) nodeList) {
				if (!server.isAlive())
					continue;
				
				// The match ignores case, and the last live matching node in list order wins.
				if(server.getPrefer().equalsIgnoreCase(request.getPrefer())) {
					lbi = server;
				}
			}
			
			// When no live node matches the preference, selection falls back to the min-load rule.
			if(lbi == null) {
				for (LoadBalanceInfo server : (List<LoadBalanceInfo>) (List) nodeList) {
					if (!server.isAlive())
						continue;

					if (server.getLoad() < min_load) {
						min_load = server.getLoad();
						lbi = server;
					}
				}
			}
			
		}
		else {
			log.error("The policy of load-balancing server is error.");
		}

		if (lbi != null) {
			return lbi;
		}

		log.warn("Can't find proper cluster server node.");
		return null;
	}
	
	/**
	 * Start the main thread for the load balancing server.
	 * This will accept the requests coming to the public port.
	 */
	public void start2() {
		log.info("Start Load-Balancing Server");

		try {
			
			// The listener's filtering socket binds "publicPort" (default 24999) and is wrapped by
			// the AES socket.
			new UdpListenerThread(requestQueue,new AesDatagramSocket(
					new FilteringDatagramSocket(ServerConfig.getInt(
							"publicPort",
							24999)))).start();

			new RequestWorker().start();
			
			// java.util.Timer runs the first heartbeat after 10000 ms and then one every 20000 ms.
			new Timer().schedule(
					new HeartbeatTask(),
					10000,
					20000
			);

		} catch (SocketException e) {
			log.error(e, e);
		}

		String nodeName = ServerConfig.getString("nodeName");
		// A configured name is kept only if it already ends "(LBS)"; otherwise a generated one is
		// stored back into the config.
		if(nodeName == null || !nodeName.endsWith("(LBS)")) {
			nodeName = Util.generateLocalName() + "(LBS)";
			ServerConfig.setString("nodeName", nodeName);
		}
		
		// Join the cluster under this node name
		joinCluster(nodeName);
	}

	public void stop() {
		log.info("Stop Load-Balancing server");
		running = false;
		// Waking the queue lets a worker blocked in waitFor exit without sitting out its wait.
		requestQueue.wakeOne();
	}

	private class RequestWorker extends Thread {

		@Override
		public void run() {

			byte[] remainStream = null;

			while (running) {
				try {

					DatagramHolder hold = (DatagramHolder) requestQueue.poll();
					if (hold == null) {
						requestQueue.waitFor(5000);
						continue;
					}

					DatagramPacket pk = hold.getPacket();
					byte[] buffer = pk.getData();
					int readLen = pk.getLength();
					byte[] stream = ByteUtils.copyRange(buffer,
							pk.getOffset(), readLen);
					
					byte[] content = null;
					
					// first byte is the message type, the rest is the text content
					byte type = ByteUtils.byteAt(stream, 0);
					// This drops the type byte; a 30-byte packet gives 29 bytes of text content.
					content = ByteUtils.copyRange(stream, 1, stream.length-1) ;
					String str = new String(content);
					
					switch(type) {
	
					case LoadBalancePolicy.MSG_UPDATE_HOST:
						if(log.isDebugEnabled()) {
							log.debug("update cluster host request comed from:" + pk.getSocketAddress());
							log.debug("The content:" + str);
						}
						break;

					case LoadBalancePolicy.MSG_QUERY_HOST:
						if(log.isDebugEnabled()) {
							log.debug("Query cluster host request:" + str);
						}
						// handleQuery replies through the holder, so it needs the holder and not
						// just the text.
						handleQuery(hold, str);
						break;
						
					default:
						log.error("Receive unknown request type:" + type + "  The request is coming from " 
							+ pk.getSocketAddress());
						break;
					}

					
				} catch (Exception e) {
					// Any failure on one packet is logged and the loop goes on, so one bad
					// datagram never stops the worker.
					log.error(e,e);
				}

			}// end while
		}
	}

	private void handleQuery(DatagramHolder holder, String query) {

		int errorCode = 0;
		// The query is read as delimited key=value pairs, using the keys "username" and "prefer".
		String username = DelimitedParams.getString(query, "username");
		String prefer = DelimitedParams.getString(query, "prefer");
		
		LoadBalanceInfo info = selectServer(new LoadBalanceRequest(username, prefer));
		
		String hostname = "";
		
		if (info == null) {
			// error code 1: no server available
			sendReply(holder, LoadBalancePolicy.MSG_QUERY_HOST_REPLY, 1, "username="+username);
		} else {
			// Raising the load at once means the next min-load choice already counts this client.
			info.incrementLoad();
			sendReply(holder, LoadBalancePolicy.MSG_QUERY_HOST_REPLY, errorCode, "username="+username+","+info.toString());
		}
	}

	private void sendReply(DatagramHolder request, byte type, int errorCode, String content) {
		
		// The reply is the type byte followed by "errorCode=<n>,<content>", e.g.
		// "errorCode=1,username=u1" when no server fits.
		content = "errorCode=" + errorCode + "," + content ;
		if(log.isDebugEnabled()) {
			log.debug("send:" + content);
		}
	
		byte[] t = ByteUtils.byteToArray(type);

		byte[] reply = ByteUtils.concat(t, content.getBytes());

		try {
			DatagramPacket pkReply = new DatagramPacket(reply,
					0, reply.length, request.getPacket()
							.getSocketAddress() );
			
			// The reply goes back through the router the request came in on, addressed to the
			// request's sender.
			request.getRouter().send(pkReply);
			
		} catch (SocketException e) {
			log.error(e,e);
		} catch (IOException e) {
			log.error(e,e);
		}
	}
	
	public static void main(String[] args) {
		
		

		LoadBalanceServer lbsServer = LoadBalanceServer.getInstance();
		ClientSettings.getInstance().setMode(0);
		lbsServer.start2();
		
	}



	@Override
	protected void onViewAccepted(String groupname, View view) {
		super.onViewAccepted(groupname, view);
		EventMessage.postEvent(100);
	}
	
	
	/**
	 * Sends a "loadbalancing"/"heartbeat" cluster message through the inherited sendMessage on
	 * each timer tick.
	 */
	private class HeartbeatTask extends TimerTask {

		@Override
		public void run() {
			
			ClusterInfoMessage ipm = new ClusterInfoMessage();
			ipm.setMessageType("loadbalancing");
			ipm.setAction("heartbeat");
			sendMessage(ipm);
		}
	}

}
