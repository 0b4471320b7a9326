/*
 * Runs the server's challenge and response check against a client token. A single class-level
 * setup prepares the token through UsbKeyManager.getAltInstance(). It stores the resulting PID and
 * encrypted user PIN in ConfigManager under the names the client settings use. Each test saves a
 * binding for bob with a token key and sets a random challenge taken from
 * UsbKeyManager.getInstance(). It computes the token's HMAC answer, sends it to
 * UsbChallengeAuth.handleMessage as a type 502 message, and reads the outcome from the binding.
 */
package app.dradevio;

import static org.junit.Assert.*;

import app.net3.DatagramTransport;
import com.elviro.common.encrypt.Base64Util;
import com.elviro.vpn.common.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

/**
 * The server's challenge against the client's USB token: the token stand-in (a file in the
 * working directory) is set up as USBKeyInitTool does with hardware id 123456, and the client
 * settings name its PID and PIN as UsbKeySettingPanel stores them.
 */
public class UsbChallengeAuthTest {

    @ClassRule
    public static WorkingDirectory workDir = new WorkingDirectory();
    /**
     * This is the sender datagram passed to handleMessage. The answer itself goes in the separate
     * message string, not in this packet's one byte.
     */
    private static final DatagramPacket FROM_CLIENT = new DatagramPacket(new byte[1], 1,
            InetAddress.getLoopbackAddress(), 9);

    /** Takes the server's replies; the test reads the outcome from the binding. */
    private static final DatagramTransport TO_CLIENT = new DatagramTransport() {
        public void receive(DatagramPacket p) {
        }

        public void send(DatagramPacket p) {
        }

        public void close() {
        }

        public int getLocalPort() {
            return 0;
        }

        public void connect(InetAddress address, int port) {
        }
    };

    @BeforeClass
    public static void initialiseTokenAsTheToolDoes() throws IOException {
        // Reloading makes the store work in this class's working directory.
        KeyBindingStore.reload();
        // a factory-fresh token is plugged in
        new File(workDir.getRoot(), "usbtoken.properties").createNewFile();

        UsbKeyManager token = UsbKeyManager.getAltInstance();
        token.connect("ffffffff", "ffffffffffffffff", "ffffffffffffffff", false, "init", true);
        // The PID is generated from the hardware id "123456", the same value later set as the key.
        String pid = new String(token.generatePid("123456"));
        token.putData("username", "bob");
        token.flushData();
        // The token's key is "123456". That is why a binding to "123456" is accepted and a binding
        // to "654321" is refused.
        token.setKey("123456");
        token.setupToken(0, 0, 0);
        // changeUserPin returns the new PIN, which is stored encrypted, as the client settings do.
        String pin = token.changeUserPin("123456", token.getUserPin());
        token.disconnect();
        ConfigManager.setValue("usbPid", pid);
        ConfigManager.setEncryptedValue("usbUserPin", pin);
    }

    @AfterClass
    public static void restoreWorkingDirectory() {
        UsbKeyManager.getAltInstance().disconnect();
    }

    /** The server binds bob to a token key, challenges, and checks the client token's answer. */
    private static UsbBindInfo challengeBobBoundTo(String tokenKey) throws IOException {
        UsbBindInfo bob = new UsbBindInfo();
        bob.setUserName("bob");
        bob.setTokenKey(tokenKey);
        // The test saves bob and reads him back, so the challenge is set on the stored object,
        // which handleMessage finds by name.
        KeyBindingStore.save(bob);
        bob = KeyBindingStore.get("bob");
        byte[] random = UsbKeyManager.getInstance().randomBytes();
        bob.setChallenge(random);

        byte[] answer = new byte[16];
        // The answer is the 16-byte HMAC the token computes over the server's random bytes.
        UsbKeyManager.getAltInstance().hmac(1, random, 16, answer);
        // The token still carries the user name "bob" written during setup, matching the username
        // field in the message.
        assertEquals("bob", UsbKeyManager.getAltInstance().getUserName());
        // The message text has the form "answer=<Base64 of the 16 bytes>,username=bob".
        UsbChallengeAuth.getInstance().handleMessage(502, new byte[6], "answer="
                + Base64Util.getDefaultInstance().encodeBytes(answer) + ",username=bob",
                null, FROM_CLIENT, TO_CLIENT);
        // The challenge is cleared whether the answer is accepted or refused, so each challenge
        // can be answered only once.
        assertNull(bob.getChallenge());
        return bob;
    }

    @Test
    public void answerOfTheBoundTokenIsAccepted() throws IOException {
        assertTrue(challengeBobBoundTo("123456").isRecentlyAuthed());
    }

    @Test
    public void answerOfAnotherTokenIsRefused() throws IOException {
        assertFalse(challengeBobBoundTo("654321").isRecentlyAuthed());
    }

    @Test
    public void answerForAUserWithoutBindingIsRefused() {
        // For a user with no binding the message is refused, and no binding is created.
        UsbChallengeAuth.getInstance().handleMessage(502, new byte[6], "answer=AAAA,username=carol", null,
                FROM_CLIENT, TO_CLIENT);
        assertNull(KeyBindingStore.get("carol"));
    }
}
