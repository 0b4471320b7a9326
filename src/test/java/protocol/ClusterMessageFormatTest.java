/*
 * Checks how cluster messages cross the JGroups wire format. A node's load report is wrapped in a
 * ClusterEnvelope with action update and serialized through Util.streamableToByteBuffer. Its
 * leading fields read back as a ClusterInfoMessage, and MessageNodeBase.receive keeps one
 * LoadBalanceInfo per node name. A FileSyncMessage carries a file's bytes and writes them out
 * wherever setFilePath points.
 */
package protocol;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.jgroups.Message;
import org.jgroups.util.Util;
import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

import app.message.ClusterInfoMessage;
import cluster.MessageNodeBase;

import com.elviro.common.DelimitedParams;

public class ClusterMessageFormatTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    /**
     * The peer count set here is what getLoad later returns.
     */
    private static LoadBalanceInfo report(String name, int peers) {
        LoadBalanceInfo info = new LoadBalanceInfo();
        info.setNodeName(name);
        info.setPublicIp("192.0.2.7");
        info.setPublicPort(25000);
        info.setPeerCount(peers);
        info.setMaxLoad(2000);
        return info;
    }

    private static Message update(LoadBalanceInfo info) throws Exception {
        ClusterEnvelope envelope = new ClusterEnvelope(info);
        envelope.setAction("update");
        // A null destination addresses a JGroups message to the whole cluster.
        return new Message(null, Util.streamableToByteBuffer(envelope));
    }

    @Test
    public void nodeReportsReadAsHeadThenFillTheNodeList() throws Exception {
        Message msg = update(report("a(VPN)", 5));
        // Reading only the head of the envelope's bytes gives its category and action.
        ClusterInfoMessage head = (ClusterInfoMessage) Util.streamableFromByteBuffer(ClusterInfoMessage.class,
                msg.getBuffer(), msg.getOffset(), msg.getLength());
        assertEquals("loadbalancing", head.getCategory());
        assertEquals("update", head.getAction());

        MessageNodeBase node = new MessageNodeBase();
        node.receive(msg);
        node.receive(update(report("b(VPN)", 1)));
        // A second report from a(VPN) replaces the first rather than adding a node, so two nodes
        // remain and a's load is 9.
        node.receive(update(report("a(VPN)", 9)));
        assertEquals(2, node.getNodes().size());
        LoadBalanceInfo a = node.getLoadInfo("a(VPN)");
        assertEquals(9, a.getLoad());
        assertEquals(2000, a.getMaxLoad());
        // toString gives comma-separated key=value pairs, with the peer count appearing as load;
        // the max load is not included.
        assertEquals("nodename=a(VPN),ip=192.0.2.7,port=25000,load=9", a.toString());
        // the load balancer's reply carries toString, read back as the client reads it
        String reply = "errorCode=0,username=u," + a;
        // Extra fields ahead of the node's own do not disturb lookup by key.
        assertEquals("a(VPN)", DelimitedParams.getString(reply, "nodename"));
        assertEquals(25000, DelimitedParams.getInt(reply, "port"));
    }

    @Test
    public void plainInfoMessageDefaultsAndFileTransfer() throws Exception {
        ClusterInfoMessage info = (ClusterInfoMessage) Util.streamableFromByteBuffer(ClusterInfoMessage.class,
                Util.streamableToByteBuffer(new ClusterInfoMessage()));
        // These are the defaults of a message built with no arguments, and they survive the round
        // trip.
        assertEquals("info", info.getCategory());
        assertEquals("status", info.getAction());

        File zip = workDir.newFile("sent.zip");
        Files.write(zip.toPath(), new byte[] { 80, 75, 3, 4 });
        FileSyncMessage sent = new FileSyncMessage(zip.getPath());
        sent.setAction("syncusb");
        FileSyncMessage got = (FileSyncMessage) Util.streamableFromByteBuffer(FileSyncMessage.class,
                Util.streamableToByteBuffer(sent));
        assertEquals("file", got.getCategory());
        assertEquals("syncusb", got.getAction());
        File received = new File(workDir.getRoot(), "received.zip");
        // setFilePath on the received message writes the carried bytes to that path.
        got.setFilePath(received.getPath());
        assertArrayEquals(new byte[] { 80, 75, 3, 4 }, Files.readAllBytes(received.toPath()));
    }
}
