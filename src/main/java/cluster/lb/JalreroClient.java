/*
 * Asks remote cluster servers over UDP which node should serve a given cluster name, and sends
 * jalrero update requests, all through one shared encrypted datagram socket. Each request is one
 * type byte followed by a text body. The sending thread records a pending error code of 4, sends,
 * then blocks for up to five seconds on the hostCache monitor. A listener thread pushes received
 * datagrams into requestQueue, and the inner ReplyReceiver thread parses each reply, stores its
 * error code, and for successful query replies fills hostCache and wakes the waiting senders.
 */
package cluster.lb;

import com.elviro.common.ByteUtils;
import com.elviro.common.DelimitedParams;
import com.elviro.common.encrypt.Md5Hasher;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.logging.LogConfig;
import app.net3.AesDatagramSocket;
import app.net3.DatagramTransport;
import app.net3.FilteringDatagramSocket;
import app.net3.PacketQueue;
import app.net3.UdpListenerThread;
import net.jalvovik.DatagramHolder;
import protocol.LoadBalanceInfo;

import org.apache.log4j.Logger;

public class JalreroClient {
  private static Logger LOG = LogConfig.getLogger(JalreroClient.class);
  private List<String> serverList = new ArrayList<String>();
  private static JalreroClient INSTANCE = new JalreroClient();
  /**
   * Read by the ReplyReceiver loop on each pass; only stop() clears it.
   */
  private boolean running = true;
  /**
   * Holds at most 1000 entries; filled by the UdpListenerThread and drained by ReplyReceiver.
   */
  private PacketQueue requestQueue = new PacketQueue(1000,
      "JalreroServerReplyQueue");
  /**
   * Stays null if the constructor fails to create the socket; each send then throws, and the
   * per-host catch blocks log the failure.
   */
  private DatagramTransport socket = null;
  /**
   * Maps a cluster or jalrero name to its latest node info, and also serves as the monitor that
   * request threads wait on and the receiver notifies.
   */
  private Hashtable<String, LoadBalanceInfo> hostCache = new Hashtable<String,
      LoadBalanceInfo>();
  /**
   * Last error code per name; every request first sets 4 here, so a name with no reply still reads
   * as 4.
   */
  private Hashtable<String, Integer> errorCodes = new Hashtable<String,
      Integer>();
  /**
   * Null until ensureStarted runs, and reset by stop() so that a later request starts new threads.
   */
  private ReplyReceiver receiver = null;
  private String lastUser = "";
  /**
   * Used for query requests only; update requests always go to port 7088.
   */
  private int remotePort = 24999;

  public static JalreroClient getInstance() {
    return INSTANCE;
  }

  /**
   * A socket failure is logged, not thrown, so building the singleton never fails.
   */
  private JalreroClient() {
    String remoteClusterHost = ConfigManager.getValueOrDefault(
        "remoteClusterHost", "127.0.0.1");
    this.serverList.add(remoteClusterHost);
    remotePort = ConfigManager.getInt("remoteClusterPort", 24999);
    try {
      socket = new AesDatagramSocket(new FilteringDatagramSocket());
    }
    catch (SocketException ex) {
      LOG.error(ex, ex);
    }
  }

  /**
   * Same as queryRealHostFrom with no explicit IP, so the request goes to every host in
   * serverList.
   */
  public LoadBalanceInfo queryRealHost(String cluster,
                                       boolean overwriteCache) throws Exception {
    return queryRealHostFrom(cluster, overwriteCache, null);
  }

  /**
   * Returns a fresh cached entry when overwriteCache is true; otherwise it sends a type-12 request
   * and returns whatever hostCache holds for the cluster after the reply wait, or null. A non-null
   * myPublicIp replaces the whole serverList as the only target.
   */
  public LoadBalanceInfo queryRealHostFrom(String cluster,
                                           boolean overwriteCache,
                                           String myPublicIp) throws Exception {

    if (overwriteCache) {
      LoadBalanceInfo info = (LoadBalanceInfo) hostCache.get(cluster);
      // An entry last seen 3000 ms ago is returned with no network traffic; one seen 7000 ms ago
      // falls through to a new request.
      if (info != null &&
          System.currentTimeMillis() - info.getLastSeen() <= 5000) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Query real host in cache:" + info);
        }
        return info;
      }
    }
    else {
      // Clears every cluster's entry, not just this one, so the result comes only from the reply
      // wait below.
      hostCache.clear(); // 更新=则清除
    }
    ensureStarted();

    // 4: no response from the server yet
    errorCodes.put(cluster, 4);

    int requestType = 12;
    String value = new LoadBalanceRequest(cluster, "").toString();
    // The body is the request text encoded with the platform default charset, placed after the
    // type byte.
    byte[] msgBody = ByteUtils.concat(ByteUtils.byteToArray( (byte) requestType),
                                      value.getBytes());

    if (myPublicIp == null) {

      // A failure on one host is logged and the loop continues with the remaining hosts.
      for (String serverHost : this.serverList) {
        try {
          LOG.info("Query cluster node from host:" + serverHost);
          DatagramPacket packet = new DatagramPacket(msgBody, 0, msgBody.length,
              InetAddress.getByName(serverHost),
              remotePort);
          this.socket.send(packet);
        }
        catch (Exception ex) {
          LOG.error("send to host:" + serverHost, ex);
        }
      }
    }
    else {
      try {
        DatagramPacket packet = new DatagramPacket(msgBody, 0, msgBody.length,
            InetAddress.getByName(myPublicIp),
            remotePort);
        socket.send(packet);
      }
      catch (Exception ex) {
        LOG.error("send to host:" + myPublicIp, ex);
      }
    }
    synchronized (hostCache) {
      // Returns on the receiver's notifyAll or after 5000 ms; a reply for any cluster wakes every
      // waiter, so the lookup below can still miss.
      hostCache.wait(5000);
    }
    // The code stays 4 unless a reply for this cluster arrived during the wait; codes 1 and 4 set
    // connection states 11 and 10, and any other code leaves the state unchanged.
    int errorCode = getErrorCode(cluster);
    switch (errorCode) {
      case 1:
        ClientSettings.getInstance().
            setConnectionState(11);
        break;
      case 4:
        ClientSettings.getInstance().
            setConnectionState(10);
        break;
      default:
    }

    LoadBalanceInfo lb = (LoadBalanceInfo) hostCache.get(cluster);
    if (lb == null) {
      return null;
    }
    LOG.info("Get a cluster node:" + lb);
    return lb;

  }

  /**
   * Sends a type-10 request carrying the MD5 hash string of the password to every server on port
   * 7088. It returns 0 if hostCache holds an entry for jalrero after the wait, otherwise the
   * stored error code. Only a type-13 reply with code 0 adds such an entry.
   */
  public int updateJalrero(String jalrero, String username, String password) throws
      Exception {
    ensureStarted();
    int requestType = 10;
    String value = "jalrero=" + jalrero + ",usr=" + username + ",pwd=" +
        Md5Hasher.getDefaultInstance().hashToString(password);
    byte[] msgBody = ByteUtils.concat(ByteUtils.byteToArray( (byte) requestType),
                                      value.getBytes());

    // Removing the entry first means the check after the wait passes only if a reply arrived
    // during this call.
    hostCache.remove(jalrero);

    errorCodes.put(jalrero, 4);

    for (String serverHost : this.serverList) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Send jalrero update request to: " + serverHost);
      }
      try {
        DatagramPacket packet = new DatagramPacket(msgBody, 0, msgBody.length,
            InetAddress.getByName(serverHost),
            7088);
        socket.send(packet);

      }
      catch (Exception ex) {
        LOG.error("send to host:" + serverHost, ex);
      }
    }
    synchronized (hostCache) {
      hostCache.wait(5000);
    }
    if (this.hostCache.get(jalrero) == null) {
      LOG.warn("Error code:" + this.errorCodes.get(jalrero) + ". " +
               errorMessage(this.errorCodes.get(jalrero)));

      return this.errorCodes.get(jalrero);
    }
    return 0;
  }

  /**
   * Codes 0 to 4 have fixed texts; any other code produces "unkown error code:" followed by the
   * number.
   */
  private String errorMessage(int errorCode) {
    String errorMessage = null;
    switch (errorCode) {
      case 0:
        errorMessage = "no error";
        break;
      case 1:
        errorMessage = "no jalrero record error!";
        break;
      case 2:
        errorMessage = "the jalrero user don't exist!";
        break;
      case 3:
        errorMessage = "the jalrero password is wrong!";
        break;
      case 4:
        errorMessage = "Can't access the jalrero server or the server didn't give any response.";
        break;
      default:
        errorMessage = "unkown error code:" + errorCode;
    }
    return errorMessage;
  }

  /**
   * Starts both threads on the first call; later calls see a non-null receiver and do nothing.
   */
  private void ensureStarted() {
    if (receiver == null) {
      new UdpListenerThread(requestQueue, socket).start();
      receiver = new ReplyReceiver();
      receiver.start();
    }
  }

  public void stop() {
    this.running = false;
    // Wakes the receiver, if it is blocked in waitFor, so it sees running is false without waiting
    // out its 5000 ms timeout.
    this.requestQueue.wakeOne();
    receiver.stop();
    receiver = null;
  }

  /**
   * Unboxing a missing entry throws NullPointerException; the request methods seed the entry with
   * 4 before reading it.
   */
  public int getErrorCode(String jalrero) {
    return (this.errorCodes.get(jalrero)).intValue();
  }

  /**
   * Loops while running: it takes one queued datagram, reads its type byte and text body, records
   * the error code under the name in the body, and for type 13 updates hostCache.
   */
  private class ReplyReceiver extends Thread {
    public void run() {
      String value = null;
      while (running) {
        DatagramHolder dh = (DatagramHolder) requestQueue.poll();
        if (dh == null) {
          // With the queue empty, waits up to 5000 ms and then rechecks running.
          requestQueue.waitFor(5000);
          continue;
        }
        DatagramPacket packet = dh.getPacket();
        byte[] buf = packet.getData();
        int len = packet.getLength();
        // getData returns the whole backing buffer, so only the bytes from the packet's offset for
        // its length are copied.
        byte[] data = ByteUtils.copyRange(buf, packet.getOffset(), len);
        // first byte is the reply type, the rest is the text body
        int requestType = ByteUtils.byteAt(data, 0);
        value = new String(ByteUtils.copyRange(data, 1, data.length - 1));

        int errorCode = DelimitedParams.getInt(value, "errorCode");
        // jalrero replies name the record, load-balancer replies the user
        String username = DelimitedParams.getString(value, "username",
            DelimitedParams.getString(value, "jalrero"), ",");

        // Recorded for every reply type and code, before the switch, so a woken sender reads the
        // server's code even when no node info was cached.
        JalreroClient.this.errorCodes.put(username, errorCode);

        if (LOG.isDebugEnabled()) {
          LOG.debug("Get response from server:" + packet.getSocketAddress() +
                    ". The content is /" + value + "/");
        }

        // Type 11 is only logged; type 13 carries node info; any other type is logged as an error.
        switch (requestType) {
          case 11:
            if (LOG.isDebugEnabled()) {
              LOG.debug("Got update reply comed from:" +
                        packet.getSocketAddress());
            }
            break;
          case 13: {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Got query reply comed from:" +
                        packet.getSocketAddress());
            }
            if (errorCode == 0) {
              String nodeName = DelimitedParams.getString(value, "nodename");
              String ip = DelimitedParams.getString(value, "ip");
              int port = DelimitedParams.getInt(value, "port");
              int load = DelimitedParams.getInt(value, "load");

              LoadBalanceInfo lb = (LoadBalanceInfo) hostCache.get(username);
              LoadBalanceInfo newLb = new LoadBalanceInfo(username, nodeName, ip,
                  port, load);
              if (lb == null) {
                lb = newLb;
                LOG.info("Got real server: " + lb);
              }
              else {
                // A reply naming the same host changes nothing but the timestamp; a different host
                // updates the existing object in place.
                if (lb.isSameHost(newLb)) {
                  if (LOG.isDebugEnabled()) {
                    LOG.info("Got real server: " + newLb +
                             ". The host is not changed.");
                  }
                }
                else {
                  lb.setNodeName(lb.getNodeName());
                  lb.setLastSeen(lb.getLastSeen());

                  lb.update(newLb);
                  LOG.info("Got the new server: " + newLb);
                }
                // Refreshing lastSeen restarts the 5000 ms freshness window that queryRealHostFrom
                // checks.
                lb.touch(System.currentTimeMillis());
              }
              // The entry is stored before notifyAll, so woken senders find it; notifyAll must run
              // while holding the hostCache monitor.
              hostCache.put(username, lb);
              synchronized (hostCache) {
                hostCache.notifyAll();
              }

            }
            else if (errorCode == 1) {
              LOG.warn(
                  "Can't get the cluster node from load-balancing server.");
              LOG.error(value);
            }
            else {
              LOG.error(value);
            }
            break;
          }
          default:
            LOG.error("Received unknown Load Balacing request type:" +
                      requestType +
                      "  The request is coming from " +
                      packet.getSocketAddress());
        }
      }
    }
  }

  /**
   * Queries the cluster "test" with overwriteCache false, which clears the cache and asks every
   * configured server.
   */
  public static void main(String[] args) {
    try {
      JalreroClient.getInstance().queryRealHost("test", false);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
