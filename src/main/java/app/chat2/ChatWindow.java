/*
 * Chat panel for one conversation, keyed by a semicolon-separated peer list where "*" means a
 * broadcast to all peers. Windows are made only through windowFor, which reuses a registered
 * window whose peer set matches in any order and otherwise creates and registers one. Each window
 * wraps itself in a hide-on-close ChatFrame and registers as a ChatManager listener. Typed input,
 * including inserted emoticon icons, is encoded to a string, sent, and echoed locally through
 * onChatMessage. An incoming message for an unknown peer set opens a minimized window for that
 * set. Static flags, reloaded from configuration by each new window, decide whether windows flash.
 */
package app.chat2;

import app.chat.ChatCallback;
import app.chat.ChatManager;
import app.chat.emoticon.EmoticonCallback;
import app.chat.emoticon.EmoticonIcon;
import app.chat.emoticon.EmoticonIcons;
import app.chat.emoticon.EmoticonPicker;
import app.chat.emoticon.MessageView;

import i18n.Messages;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.DocumentUtils;
import com.elviro.common.ui.FormPanel;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.ButtonIcons;
import com.elviro.vpn.gui.VpnMainFrame;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ChatWindow extends FormPanel implements ChatCallback {
    private EmoticonPicker emoticonPicker = null;
    private BaseDialog addPeerDialog = null;
    private JTextPane messageInput = new JTextPane();
    private StyledDocument document = null;
    private MessageView messageView = new MessageView();
    private JSplitPane splitPane = new JSplitPane();
    /**
     * Shared registry of windows added by windowFor; lookups scan it in insertion order and return
     * the first match.
     */
    private static Vector chatWindows = new Vector();
    /**
     * Semicolon-separated peer names, or "*" for broadcast; adding a peer appends ";name".
     */
    private String peerNames = "";
    /**
     * Sorted split of peerNames, rebuilt by refreshPeers. hasPeer and matchesPeerList both read
     * it, so it stays null until the constructor calls refreshPeers.
     */
    private String[] sortedPeers = null;
    private ChatFrame frame = null;
    private JToolBar toolBar = null;
    private JButton addUserButton = null;
    private JButton emoticonButton = null;
    private JButton sendFileButton = null;
    private JButton sendButton = null;
    private long lastTime = 0;
    private boolean closing = false;
    /**
     * These flags are static and shared by all windows; each constructor overwrites them with the
     * configured values.
     */
    public static boolean flashPublicChat = false;
    public static boolean flashPrivateChat = true;


    /**
     * Same lookup as windowFor, but returns null instead of creating a window when none matches.
     */
    public static ChatWindow findWindow(String peerNames) {
        int size = chatWindows.size();

        for (int i = 0; i < size; i++) {
            ChatWindow chatWindow = (ChatWindow) chatWindows.elementAt(i);

            if (chatWindow.matchesPeerList(peerNames)) {
                return chatWindow;
            }
        }

        return null;
    }

    /**
     * Example: with a registered window for "b;a", the call windowFor("a;b") returns that window.
     * windowFor("a") instead creates a new window and registers it.
     */
    public static ChatWindow windowFor(String peerNames) {
        int size = chatWindows.size();

        for (int i = 0; i < size; i++) {
            ChatWindow chatWindow = (ChatWindow) chatWindows.elementAt(i);

            if (chatWindow.matchesPeerList(peerNames)) {
                return chatWindow;
            }
        }

        ChatWindow chatWindow = new ChatWindow(peerNames);
        chatWindows.addElement(chatWindow);

        return chatWindow;
    }

    /**
     * Returning true would make onChatMessage re-show a visible but unfocused private window in
     * iconified state.
     */
    public boolean forceRestore() {
        return false;
    }

    /**
     * Uses exact, case-sensitive string equality against each sorted name.
     */
    public boolean hasPeer(String peerName) {
        for (int i = 0; i < sortedPeers.length; i++) {
            if (sortedPeers[i].equals(peerName)) {
                return true;
            }
        }

        return false;
    }

    protected void refreshPeers() {
        // Example: "bob;al" becomes ["al","bob"]. The title below uses the unsorted peerNames.
        sortedPeers = peerNames.split(";");
        Arrays.sort(sortedPeers);
        // This needs frame to exist, which is why the constructor calls refreshPeers last.
        frame.setTitle(Messages.lookup("vpn", "chat") + ": " + peerNames);
    }

    /**
     * Compares the peer list regardless of order, i.e. "a;b" is distinct from "a;b;c".
     */
    public boolean matchesPeerList(String pName) {
        // String.split drops trailing empty strings, so "a;b;" matches "a;b". Duplicates count, so
        // "a;a" does not match "a".
        String[] names = pName.split(";");
        Arrays.sort(names);
        return Arrays.equals(this.sortedPeers, names);
    }

    /**
     * Order matters here. The name is set before ChatFrame is built because the frame takes its
     * title from it. buildPanel runs before pack so the frame is sized around real components.
     */
    private ChatWindow(String peerNames) {
        this.peerNames = peerNames;
        setName(Messages.lookup("vpn", "chat") + ": " + this.peerNames);
        messageInput.requestFocus();
        buildPanel();
        ChatManager.getInstance().addListener(this);
        this.messageView.setAutoScroll(false);
        frame = new ChatFrame(this);
        frame.setHideOnClose(true);
        frame.pack();
        // The fixed size replaces the packed size.
        frame.setSize(640, 480);
        frame.setIconImage(ButtonIcons.getIcon("chat").getImage());

        if (this.peerNames.equals("*")) {
            this.messageView.appendText(Messages.lookup("vpn", "allPeersWillSeeTheContent"), "red");
        }

        //limited doc text length
        this.messageInput.setDocument(DocumentUtils.createLimitedDocument(600, "UTF8"));

        //load the window flashing settings
        flashPublicChat = ConfigManager.getBoolean("enableFlashPublicChatWindow", false);
        flashPrivateChat = ConfigManager.getBoolean("enableFlashPrivateChatWindow", true);

        //write these two properties back to the config file
        ConfigManager.setBoolean("enableFlashPublicChatWindow", flashPublicChat);
        // Writing back the values just read means a key missing from configuration is stored with
        // its default.
        ConfigManager.setBoolean("enableFlashPrivateChatWindow", flashPrivateChat);

        this.refreshPeers();
    }

    /**
     * The local echo goes through onChatMessage with this window's own peer list, so it always
     * matches and lands in this view, and the same visibility and flash handling applies.
     */
    private void sendMessage(String message) {
        ChatManager.getInstance().warnOfflinePeers(this.peerNames);
        ChatManager.getInstance().sendChatMessage(message, this.peerNames);

        String userName = PeerInfo.getLocalInfo().getDisplayName();
        String currTime = "[" + CommonUtils.formatBytes(System.currentTimeMillis(), 3) + "]";
        // The echoed text is the display name, a bracketed stamp made from the current time, a
        // colon, a newline, then the message.
        this.onChatMessage(userName + currTime + ":\n" + message, this.peerNames);
        this.messageInput.setText("");
    }

    private void sendInput() {
        // In client mode, while the local peer is inactive, nothing is sent, a red notice is shown
        // and the typed input is kept.
        if (ClientSettings.getInstance().isClientMode() && !PeerInfo.getLocalInfo().isActive()) {
            this.messageView.appendText(Messages.lookup("vpn", "notLogin"), "red");
            return;
        }

        String input = this.messageInput.getText();
        StringBuilder builder = new StringBuilder();
        StyledDocument doc = this.messageInput.getStyledDocument();

        // Each inserted icon takes one character in the document, so the walk is by index. An icon
        // element is replaced by its code wrapped as "#@~code~@#", and any other character is
        // copied as is. Example: "hi" followed by an icon with code c gives "hi#@~c~@#".
        for (int i = 0; i < input.length(); i++) {
            if (doc.getCharacterElement(i).getName().equals("icon")) {
                EmoticonIcon icon = (EmoticonIcon) StyleConstants.getIcon(doc.getCharacterElement(i).getAttributes());
                builder.append("#@~" + icon.getCode() + "~@#");
            } else {
                try {
                    builder.append(doc.getText(i, 1));
                } catch (BadLocationException bl) {
                    // On a bad offset the loop stops, and whatever was collected so far is still
                    // sent.
                    break;
                }
            }
        }

        // The check is on the raw text, so input holding only an icon still has one character and
        // is sent, and whitespace-only input is sent too.
        if (!input.equals("")) {
            this.sendMessage(builder.toString());
        }
    }

    /**
     * When the peer list matches, this window shows the message. Otherwise the message may open a
     * new window for that peer set.
     */
    public void onChatMessage(String message, String distributePeers) {

        if (this.matchesPeerList(distributePeers)) {

            //broadcast window: flash the main window; private message: restore and flash the chat window
            if (distributePeers.equals("*")) {
                // For a broadcast only the main application frame flashes, and only on Windows
                // when flashPublicChat is set; the chat frame itself is left as it is.
                if (OsDetector.isWindows()) {
                    try {
                        if (flashPublicChat) WindowsTrayIcon.flashWindow(VpnMainFrame.instance);
                    } catch (TrayIconException ex) {
                        logger.warn("flash window error!");
                    }
                }
            } else {
                //If the window is iconified, restore it first and flash it.
                if (this.getFrame().isMinimized()) {
                    this.getFrame().setVisible(true);
                    if (logger.isDebugEnabled()) logger.debug("Iconfied");
                } else if (this.getFrame().isFocused() && this.getFrame().isShowing()) {
                    this.getFrame().setVisible(true);
                    if (logger.isDebugEnabled()) logger.debug("Focused,Showing");
                } else {
                    if (logger.isDebugEnabled()) logger.debug("v:" + this.getFrame().isVisible());

                    if (!this.getFrame().isVisible() || this.forceRestore()) {
                        this.getFrame().setState(JFrame.ICONIFIED);
                        this.getFrame().setVisible(true);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("f:" + this.getFrame().isFocused());
                        logger.debug("s:" + this.getFrame().isShowing());
                    }
                }

                //private message: flash the chat window
                if (OsDetector.isWindows()) {
                    try {
                        // Private chats flash their own frame, only on Windows, and only when
                        // flashPrivateChat is set.
                        if (flashPrivateChat) WindowsTrayIcon.flashWindow(this.getFrame());
                    } catch (TrayIconException ex) {
                        logger.warn("flash window error!");
                    }
                }
            }

            // The text is appended after the visibility handling, in both the broadcast and the
            // private case.
            this.messageView.appendText(message);
        } else {
            // The existence check keeps a second window from being made for the same peer set when
            // several windows receive the same message.
            if (ChatWindow.findWindow(distributePeers) == null) {
                ChatWindow chatWindow = ChatWindow.windowFor(distributePeers);
                // The new window is iconified first, so the re-delivered call matches its peer
                // list, takes the minimized branch and appears without popping up.
                chatWindow.getFrame().setState(JFrame.ICONIFIED);
                chatWindow.onChatMessage(message, distributePeers);
            }
        }
    }

    /**
     * Dialog content offering peers that are not local and not already in this chat; confirming
     * one appends it to this window's peer list.
     */
    private class AddPeerPanel extends OkCancelPanel {
        private JComboBox peerCombo = new JComboBox();
        private boolean accepted = false;

        public AddPeerPanel() {
            this.loadPeers();
        }

        /**
         * The combo is rebuilt from a fresh peer snapshot. The -1 index leaves nothing
         * preselected, so a plain OK adds nobody.
         */
        private synchronized void loadPeers() {
            this.peerCombo.removeAllItems();

            PeerInfo peerInfo = null;
            PeerInfo[] peers = PeerInfo.snapshotPeers();
            for (int i = 0; i < peers.length; i++) {
                peerInfo = (PeerInfo) peers[i];

                if (peerInfo != null) {
                    if (!peerInfo.isLocal() && !ChatWindow.this.hasPeer(peerInfo.getDisplayName())) {
                        this.peerCombo.addItem(peerInfo.getDisplayName());
                    }
                }
            }

            this.peerCombo.setSelectedIndex(-1);
        }

        @Override
        public void buildPanel() {
            super.buildPanel();
            this.contentPanel.add(new JLabel(Messages.lookup("peer")), this.constraints);
            this.constraints.gridx++;
            this.contentPanel.add(this.peerCombo, this.constraints);
        }

        public boolean isAccepted() {
            return accepted;
        }

        public void setAccepted(boolean accepted) {
            this.accepted = accepted;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            super.actionPerformed(event);

            try {
                // Only the ok command changes anything.
                if (!this.actionCommand.equals("ok")) {
                    return;
                }

                Object peer = this.peerCombo.getSelectedItem();

                if (peer != null) {
                    String peerName=peer.toString().trim();

                    // A name is added only if it is non-blank, not already in the chat, and still
                    // known to PeerInfo. Example: peerNames "al" plus "bob" becomes "al;bob". From
                    // then on this window matches "al;bob" and no longer matches "al".
                    if (!peerName.equals("")) {
                        if (!ChatWindow.this.hasPeer(peerName)) {
                            if (PeerInfo.findByName(peer.toString().trim()) != null) {
                                ChatWindow.this.peerNames += ";" + this.peerCombo.getSelectedItem().toString().trim();
                                ChatWindow.this.refreshPeers();
                            }
                        }
                    }

                    // Reloading drops the newly added peer from the choices.
                    this.loadPeers();
                }
            } catch (Exception ex) {
                // Any failure is logged and the dialog stays open.
                logger.error(ex, ex);
            }
        }
    }

    /**
     * The emoticon button is always added; the add-user button is added only for private chats,
     * never for the "*" broadcast.
     */
    private JToolBar createToolBar() {
        this.toolBar = new JToolBar();
        this.emoticonButton = new JButton(ButtonIcons.getIcon("emoticon"));
        this.sendFileButton = new JButton(ButtonIcons.getIcon("sendFile"));
        this.addUserButton = new JButton(ButtonIcons.getIcon("addUser"));
        this.addUserButton.setToolTipText(Messages.lookup("vpn", "addChatPeer"));

        final ChatWindow chatWindow = this;

        this.toolBar.add(this.emoticonButton);

        this.emoticonButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Only one picker at a time: a new one opens only if there is none or the last one
                // is hidden.
                if (emoticonPicker != null) {
                    if (emoticonPicker.isVisible()) {
                        return;
                    }
                }

                emoticonPicker = new EmoticonPicker(new EmoticonCallback() {
                    public void onSelect(Object icon) {
                        // The chosen icon is embedded in the input, and sendInput later turns it
                        // into its code.
                        messageInput.insertIcon(EmoticonIcons.getIcon(icon.toString()));
                    }
                });

                emoticonPicker.showAt(MouseInfo.getPointerInfo().getLocation());
            }
        });

        if (!this.peerNames.equals("*")) {
            this.toolBar.add(this.addUserButton);

            this.addUserButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // As with the picker, a second add-peer dialog is not opened while one is
                    // visible.
                    if (addPeerDialog != null) {
                        if (addPeerDialog.isVisible()) {
                            return;
                        }
                    }

                    FormPanel fp = new AddPeerPanel();
                    fp.buildPanel();
                    // The dialog is owned by the frame that contains this panel and opens at the
                    // mouse position.
                    addPeerDialog = new BaseDialog(fp, CommonUtils.ownerFrameOf(chatWindow));
                    addPeerDialog.pack();
                    addPeerDialog.setLastLocation(MouseInfo.getPointerInfo().getLocation());
                    addPeerDialog.setVisible(true);
                }
            });
        }

        return this.toolBar;
    }

    public JButton createSendButton() {
        this.sendButton = new JButton(Messages.lookup("send"));
        this.sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                sendInput();
            }
        });

        return this.sendButton;
    }

    @Override
    public void buildPanel() {
        super.buildPanel();

        JScrollPane scrollPane = new JScrollPane(this.messageInput, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        scrollPane.setPreferredSize(new Dimension(300, 50));

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(this.createToolBar(), BorderLayout.NORTH);
        centerPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel southPanel = new JPanel();
        southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        southPanel.add(this.createSendButton());
        centerPanel.add(southPanel, BorderLayout.SOUTH);

        this.splitPane.setOneTouchExpandable(true);
        this.splitPane.setLeftComponent(this.messageView);
        this.splitPane.setRightComponent(centerPanel);
        this.splitPane.setDividerSize(8);

        // The divider is placed as a share of the pane's height. Example: at 900 px, 0.8 gives the
        // message view about 713 px after the 8 px divider; at 700 px the share is 0.75, and at
        // 480 px it is 0.66.
        this.splitPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                if (splitPane.getHeight() > 800) {
                    splitPane.setDividerLocation(0.8);
                } else if (splitPane.getHeight() > 640) {
                    splitPane.setDividerLocation(0.75);
                } else {
                    splitPane.setDividerLocation(0.66);
                }
            }
        });

        this.messageInput.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only Ctrl+Enter sends; plain Enter is left to the text pane.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (e.isControlDown()) {
                        sendInput();
                    }
                }
            }
        });

        // The split pane fills the form and takes all the extra vertical space.
        this.constraints.fill = GridBagConstraints.BOTH;
        this.constraints.weighty = 1.0;
        this.contentPanel.add(this.splitPane, this.constraints);
    }

    public ChatFrame getFrame() {
        return frame;
    }
}
