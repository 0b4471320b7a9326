/*
 * Sends one chat message through both ends inside a single JVM. It does this by switching the
 * shared local PeerInfo and ClientSettings mode from the sending side to the receiving side. On
 * the sending side alice gets a transport that records packets, so sendChatMessage's datagram
 * lands in sent. The test then switches to client mode and feeds that datagram's bytes to
 * MessageSender.receiveLinkPacket, which should reach the ChatCallback registered on ChatManager.
 * The After method resets the shared peers and modes.
 */
package app.chat;

import static org.junit.Assert.*;

import app.chat.emoticon.EmoticonIcon;
import app.chat.emoticon.MessageView;
import app.net3.DatagramTransport;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Test;

/**
 * A type-300 chat message from bob to alice: built by ChatManager and sent by MessageSender
 * through alice's transport, read back by MessageSender's receive path and parsed by ChatManager
 * on the receiving side, then shown in a MessageView as the chat window shows it.
 */
public class ChatManagerTest {

	/**
	 * Datagrams handed to alice's connection, in the order they were sent.
	 */
	private final List<DatagramPacket> sent = new ArrayList<DatagramPacket>();

	/**
	 * Only send does anything here. The other methods do nothing, and the port is 0, so no socket
	 * is ever opened.
	 */
	private final DatagramTransport toAlice = new DatagramTransport() {
		public void receive(DatagramPacket p) {
		}

		public void send(DatagramPacket p) {
			sent.add(p);
		}

		public void close() {
		}

		public int getLocalPort() {
			return 0;
		}

		public void connect(InetAddress address, int port) {
		}
	};

	@After
	public void restorePeersAndMode() {
		// Peers and the local identity are process-wide. Resetting them, and removing every peer
		// including alice, keeps this test from affecting the others.
		ClientSettings.getInstance().setMode(1);
		PeerInfo.getLocalInfo().setUserName("");
		PeerInfo.getLocalInfo().setMode(1);
		PeerInfo.removeAllPeers();
	}

	@Test
	public void nonAsciiTextWithEmoticonArrivesAndShows() throws Exception {
		// bob, a server peer, sends straight to alice
		ClientSettings.getInstance().setMode(0);
		PeerInfo.getLocalInfo().setMode(0);
		PeerInfo.getLocalInfo().setUserName("bob");
		PeerInfo.getLocalInfo().setMacAddress(new byte[] { 2, 0, 0, 0, 0, 0x0b });
		// The two MAC addresses differ, so bob as the local peer and alice as the looked-up peer
		// are separate PeerInfo objects.
		PeerInfo alice = PeerInfo.getOrCreateByMac(new byte[] { 2, 0, 0, 0, 0, 0x0a });
		alice.setUserName("alice");
		alice.setRemoteHost("127.0.0.1");
		alice.setRemotePort(9);
		// Binding alice to the recording transport is what routes the outgoing packet into sent.
		alice.setConnection(toAlice);
		final List<String> shown = new ArrayList<String>();
		ChatManager.getInstance().addListener(new ChatCallback() {
			public void onChatMessage(String message, String targetPeers) {
				shown.add(targetPeers);
				shown.add(message);
			}
		});

		// Non-ASCII characters and an emoticon marker are combined so the test checks both the
		// text encoding and that the marker passes through the link unchanged.
		ChatManager.getInstance().sendChatMessage("Grüße 你好 #@~0~@# ok", "alice");
		// Exactly one datagram is expected for the single target, alice.
		assertEquals(1, sent.size());

		// alice, a client, receives it
		ClientSettings.getInstance().setMode(1);
		PeerInfo.getLocalInfo().setMode(1);
		DatagramPacket packet = sent.get(0);
		// copyOfRange passes only the datagram's own bytes, from offset up to offset plus length,
		// not the whole backing array.
		MessageSender.receiveLinkPacket(PeerInfo.getLocalInfo(), Arrays.copyOfRange(packet.getData(),
				packet.getOffset(), packet.getOffset() + packet.getLength()), packet, toAlice);
		assertEquals(2, shown.size());
		assertEquals("alice", shown.get(0));
		// The listener receives the target list and a message made of the sender name, a bracketed
		// part whose content the pattern ignores, a colon, a newline, and then the text exactly as
		// typed.
		assertTrue(shown.get(1), shown.get(1).matches("bob\\[.*\\]:\nGrüße 你好 #@~0~@# ok"));

		MessageView view = new MessageView();
		view.appendText(shown.get(1));
		StyledDocument doc = ((JTextPane) view.getViewport().getView()).getStyledDocument();
		String text = doc.getText(0, doc.getLength());
		// icon is the position where the marker began, just after "Grüße 你好 ". The view replaces
		// the whole marker with one character, so the text after icon + 1 is " ok" plus the
		// newline the view appends.
		int icon = text.indexOf("Grüße 你好 ") + "Grüße 你好 ".length();
		assertEquals(" ok\n", text.substring(icon + 1));
		Element element = doc.getCharacterElement(icon);
		// The character at that position carries an EmoticonIcon whose code is "0", the part
		// between "#@~" and "~@#".
		assertEquals("0", ((EmoticonIcon) StyleConstants.getIcon(element.getAttributes())).getCode());
	}

	@Test
	public void textWithAnOpeningMarkerOnlyShowsAsTyped() throws Exception {
		MessageView view = new MessageView();
		// "#@~" with no closing "~@#" is kept as literal text, followed only by the appended
		// newline.
		view.appendText("a #@~ b");
		StyledDocument doc = ((JTextPane) view.getViewport().getView()).getStyledDocument();
		assertEquals("a #@~ b\n", doc.getText(0, doc.getLength()));
	}
}
