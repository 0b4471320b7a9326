package com.elviro.vpn.common;

import static org.junit.Assert.*;

import app.net3.DatagramTransport;
import app.net3.UdpSender;

import com.elviro.common.DelimitedParams;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserAdmin;
import com.elviro.vpn.server.UserRepository;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

import persistence.DataStore;

/**
 * The server side of the control protocol, each client behind a transport that records what the
 * server sends it.
 */
public class MessageSenderTest {

    @ClassRule
    public static WorkingDirectory workDir = new WorkingDirectory();

    private static final byte[] SERVER_MAC = { 2, 0, 0, 0, 0, 1 };
    private static final byte[] ALICE_MAC = { 2, 0, 0, 0, 0, 0x0a };
    private static final byte[] BOB_MAC = { 2, 0, 0, 0, 0, 0x0b };

    /** Keeps each datagram sent through it. */
    private static class Client implements DatagramTransport {
        final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        final int port;

        Client(int port) {
            this.port = port;
        }

        public void send(DatagramPacket p) {
            byte[] copy = new byte[p.getLength()];
            System.arraycopy(p.getData(), p.getOffset(), copy, 0, p.getLength());
            received.add(copy);
        }

        public void receive(DatagramPacket p) {
        }

        public void close() {
        }

        public int getLocalPort() {
            return 0;
        }

        public void connect(InetAddress address, int port) {
        }

        byte[] next() throws InterruptedException {
            return received.poll(2, TimeUnit.SECONDS);
        }

        /** Hands a control message from this client to the server. */
        void say(byte[] mac, int type, String info) throws Exception {
            byte[] body = info.getBytes("UTF-8");
            byte[] message = new byte[14 + body.length];
            System.arraycopy(ProtocolConstants.BROADCAST_MAC, 0, message, 0, 6);
            System.arraycopy(mac, 0, message, 6, 6);
            message[12] = (byte) (type >> 8);
            message[13] = (byte) type;
            System.arraycopy(body, 0, message, 14, body.length);
            assertTrue(MessageSender.isProtocolPacket(message, 0));
            DatagramPacket packet = new DatagramPacket(message, message.length, InetAddress.getByName("127.0.0.1"), port);
            MessageSender.receiveLinkPacket(PeerInfo.getLocalInfo(), message, packet, this);
        }
    }

    private static int type(byte[] message) {
        return ((message[12] & 0xff) << 8) | (message[13] & 0xff);
    }

    private static String info(byte[] message) throws Exception {
        return new String(message, 14, message.length - 14, "UTF-8");
    }

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("h2.baseDir", workDir.getRoot().getPath());
        ClientSettings.getInstance().setMode(0);
        PeerInfo server = PeerInfo.getLocalInfo();
        server.setMode(0);
        server.setMacAddress(SERVER_MAC);
    }

    @AfterClass
    public static void stopServer() {
        PeerInfo.removeAllPeers();
        ClientSettings.getInstance().setMode(1);
    }

    @Before
    public void oneAccountEach() throws Exception {
        PeerInfo[] peers = PeerInfo.snapshotPeers();
        for (int i = 0; i < peers.length; i++) {
            if (!peers[i].isLocal()) {
                PeerInfo.removePeer(peers[i]);
            }
        }
        for (User user : UserRepository.getAllUsers()) {
            DataStore.delete(user);
        }
        for (String name : new String[] { "alice", "bob" }) {
            Properties account = new Properties();
            account.setProperty("username", name);
            account.setProperty("password", name + "-secret");
            UserAdmin.getInstance().addUser(account, false);
        }
        VpnManager.getInstance().setWorkMode(0);
        VpnManager.getInstance().removeEntry("bob");
        MessageSender.heartbeatTimeout = 120000;
    }

    private static byte[] login(Client client, byte[] mac, String name, String password) throws Exception {
        client.say(mac, MessageSender.LOGIN, "username=" + name + ",password=" + password + ",protocol=udp,");
        byte[] reply = client.next();
        assertEquals(MessageSender.LOGIN_REPLY, type(reply));
        return reply;
    }

    @Test
    public void aLoginIsAnsweredWithTheVirtualAddressAndThePeerIsKnown() throws Exception {
        Client alice = new Client(40001);
        String reply = info(login(alice, ALICE_MAC, "alice", "alice-secret"));

        assertEquals("1", DelimitedParams.getString(reply, ProtocolConstants.LOGIN_CODE));
        assertEquals(UserRepository.findUser("alice").getIp(), DelimitedParams.getString(reply, ProtocolConstants.VIRTUAL_IP));
        PeerInfo peer = PeerInfo.findByMac(ALICE_MAC);
        assertEquals("alice", peer.getDisplayName());
        assertTrue(peer.isActive());
        assertEquals(40001, peer.getRemotePort());
    }

    @Test
    public void aPasswordWithACommaLogsIn() throws Exception {
        Properties account = new Properties();
        account.setProperty("username", "carol");
        account.setProperty("password", "pa,ss");
        UserAdmin.getInstance().addUser(account, false);
        // the client's append sends the comma as a semicolon
        assertEquals("1", DelimitedParams.getString(info(login(new Client(40007), ALICE_MAC, "carol", "pa;ss")),
                ProtocolConstants.LOGIN_CODE));
    }

    @Test
    public void wrongPasswordUnknownUserAndBlockedUserAreRefused() throws Exception {
        Client client = new Client(40002);
        assertEquals(String.valueOf(MessageSender.WRONG_PASSWORD), DelimitedParams.getString(
                info(login(client, ALICE_MAC, "alice", "guess")), ProtocolConstants.LOGIN_CODE));
        assertEquals(String.valueOf(MessageSender.WRONG_PASSWORD), DelimitedParams.getString(
                info(login(client, ALICE_MAC, "carol", "carol-secret")), ProtocolConstants.LOGIN_CODE));

        VpnManager.getInstance().addEntry("bob");
        String refused = info(login(client, BOB_MAC, "bob", "bob-secret"));
        assertEquals(String.valueOf(MessageSender.BLOCKED), DelimitedParams.getString(refused, ProtocolConstants.LOGIN_CODE));
        assertTrue(DelimitedParams.getString(refused, ProtocolConstants.LOGIN_REASON).length() > 0);

        assertNull(PeerInfo.findByMac(ALICE_MAC));
        assertNull(PeerInfo.findByMac(BOB_MAC));
    }

    @Test
    public void aFrameForAKnownMacGoesToItsPeerAndABroadcastToAllOthers() throws Exception {
        Client alice = new Client(40003);
        Client bob = new Client(40004);
        login(alice, ALICE_MAC, "alice", "alice-secret");
        login(bob, BOB_MAC, "bob", "bob-secret");
        assertEquals(MessageSender.PEER_INFO, type(alice.next()));
        alice.received.clear();
        bob.received.clear();

        byte[] frame = new byte[64];
        System.arraycopy(BOB_MAC, 0, frame, 0, 6);
        System.arraycopy(ALICE_MAC, 0, frame, 6, 6);
        PeerInfo to = PeerInfo.findByMac(BOB_MAC);
        assertTrue(UdpSender.send(frame, 0, frame.length, to.getRemoteAddress(), to.getRemotePort(), to.getConnection()));
        assertArrayEquals(frame, bob.next());
        assertTrue(alice.received.isEmpty());

        byte[] broadcast = frame.clone();
        for (int i = 0; i < 6; i++) {
            broadcast[i] = (byte) 0xff;
        }
        MessageSender.sendBroadcast(broadcast, 0, broadcast.length, ALICE_MAC);
        assertArrayEquals(broadcast, bob.next());
        assertNull(alice.received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aPeerSilentForTheHeartbeatTimeoutIsDropped() throws Exception {
        Client alice = new Client(40005);
        Client bob = new Client(40006);
        login(alice, ALICE_MAC, "alice", "alice-secret");
        login(bob, BOB_MAC, "bob", "bob-secret");
        // frames and heartbeats renew a peer on a clock that ticks once a second
        MessageSender.heartbeatTimeout = 1500;
        Thread.sleep(3000);
        bob.received.clear();
        bob.say(BOB_MAC, MessageSender.HEARTBEAT, "timestamp=1");
        assertEquals(MessageSender.HEARTBEAT_REPLY, type(bob.next()));

        HeartbeatMonitor.getInstance().run();

        assertNull(PeerInfo.findByMac(ALICE_MAC));
        assertNotNull(PeerInfo.findByMac(BOB_MAC));
        byte[] offline = bob.next();
        assertEquals(MessageSender.PEER_OFFLINE, type(offline));
    }

    @Test
    public void aHeartbeatFromAnotherAddressIsNotAnsweredAndOnlyALoginMovesThePeer() throws Exception {
        Client alice = new Client(40008);
        Client elsewhere = new Client(40009);
        login(alice, ALICE_MAC, "alice", "alice-secret");

        elsewhere.say(ALICE_MAC, MessageSender.HEARTBEAT, "timestamp=1");
        assertNull(elsewhere.received.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(40008, PeerInfo.findByMac(ALICE_MAC).getRemotePort());

        login(elsewhere, ALICE_MAC, "alice", "alice-secret");
        assertEquals(40009, PeerInfo.findByMac(ALICE_MAC).getRemotePort());
    }
}
