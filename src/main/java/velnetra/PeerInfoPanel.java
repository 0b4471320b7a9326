/*
 * Shows the details of one VPN peer in a single shared Swing form. It lays out read-only labelled
 * fields once, then fills them from a PeerInfo looked up by display name, colouring the NAT
 * traversal status by the peer's state. It also offers a button that opens a private chat window
 * and a button that opens the peer's shared folder. The folder is opened with an OS-specific
 * command, a proxy or a scheme launcher. showPeer must set peerInfo before either button's action
 * runs, because both actions read that field.
 */
package velnetra;

import nat.PortLabel;

import app.logging.LogConfig;

import com.elviro.common.OsDetector;
import com.elviro.common.ui.FormPanel;
import com.elviro.common.ui.viewer.BrowserLauncher;
import com.elviro.common.ui.viewer.OpenProxy;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;

import i18n.Messages;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import app.chat2.ChatWindow;

import org.apache.log4j.Logger;

public class PeerInfoPanel extends FormPanel
{
  private static Logger logger = LogConfig.getLogger(PeerInfoPanel.class);
  private JTextField statusField = new JTextField();
  private JTextField peerNameField = new JTextField();
  /**
   * These fields are null until their lazy getter runs; buildPanel calls the getters, so the
   * fields exist before showPeer writes to them.
   */
  private JTextField vpnIpField = null;
  private JTextField nameField = null;
  private JTextField spareField = null;
  private JTextField protocolField = null;
  private JTextField publicIpField = null;
  private JTextField publicPortField = null;
  private JTextField placeholderField = new JTextField();
  private JTextField placeholderField2 = new JTextField();
  private JTextField natTypeField = new JTextField();
  private JTextField natPortField = new JTextField();
  private JTextField natIpField = new JTextField();
  private JTextField natStatusField = new JTextField();
  private JTextField versionField = new JTextField();
  private JButton privateChatButton = null;
  private JButton viewSharesButton = null;
  /**
   * Holds the peer currently shown. It is set by showPeer or setPeerInfo and read by
   * refreshNatStatus, openShareFolder and openPrivateChat, which expect it to be non-null.
   */
  private PeerInfo peerInfo = null;
  /**
   * Holds the last name passed to showPeer for which a peer was found.
   */
  private String peerId = "";
  private static PeerInfoPanel instance = null;

  private PeerInfoPanel() { buildPanel(); }
  /**
   * Builds the panel on the first call and returns that same panel on every later call, so each
   * detail dialog reuses one set of fields.
   */
  public static PeerInfoPanel getInstance() {
    if (instance == null) {
      instance = new PeerInfoPanel();
    }
    return instance;
  }

  /**
   * Fills the NAT rows for the shown peer. For client peers the NAT type field shows the local
   * port formatted by PortLabel, and for other peers it is blank.
   */
  private void refreshNatStatus()
  {
    if (this.peerInfo.isClient())
      this.natTypeField.setText(PortLabel.format(this.peerInfo.getLocalPort()));
    else {
      this.natTypeField.setText("");
    }
    // When this node is not a client, only the NAT type field changes; the status, IP and port
    // fields keep whatever an earlier peer left in them.
    PeerInfo pi = PeerInfo.getLocalInfo();
    if (!pi.isClient()) {
      return;
    }
    Color c = null;
    String natStatus = "";
    if (this.peerInfo.isClient()) {
      this.natTypeField.setText(PortLabel.format(this.peerInfo.getLocalPort()));
    }

    if ((this.peerInfo.isLocal()) || (!this.peerInfo.isClient())) {
      // Reusing the field's current background leaves its colour unchanged while its text is
      // cleared.
      c = this.natIpField.getBackground();
      natStatus = "";
      this.natPortField.setText("");
      this.natIpField.setText("");
      if (!this.peerInfo.isClient())
        this.natTypeField.setText("");
    }
    else
    {
      // A weight of zero leaves the port field's previous text in place instead of clearing it.
      if (this.peerInfo.getWeight() != 0) {
        this.natPortField.setText("" + this.peerInfo.getWeight());
      }
      if (this.peerInfo.getEffectiveAddress() != null) {
        this.natIpField.setText(this.peerInfo.getEffectiveAddress().getHostAddress());
      }
      else {
        this.natIpField.setText("");
      }
      // The state picks the colour. State 1 gives green with the success text, and -1 gives yellow
      // with the failure text if UDP, otherwise the proxy text. Any other state gives grey only
      // when the peer is UDP with MTU 1; otherwise it gives yellow with the proxy text.
      int state = this.peerInfo.getState();
      if (state == 1) {
        c = Color.GREEN;
        natStatus = Messages.lookup("vpn", "traverseNATok");
      }
      else if (state == -1) {
        c = Color.YELLOW;
        if (this.peerInfo.isUdp())
        {
          natStatus = Messages.lookup("vpn", "traverseNATFailed");
        }
        else natStatus = Messages.lookup("vpn", "natProxyMode");

        // This check comes after the colour choice, so a denied remote client always ends up red
        // with the deny text.
        if ((this.peerInfo.isClient()) && 
          (!this.peerInfo.isLocal()) && 
          (VpnManager.getInstance().isDenied(this.peerInfo.getDisplayName()))) {
          c = Color.RED;
          natStatus = Messages.lookup("deny");
        }
      }
      else {
        c = Color.GRAY;
        if ((this.peerInfo.isUdp()) && (this.peerInfo.getMtu() == 1))
        {
          natStatus = Messages.lookup("vpn", "trytoTraverseNAT");
        }
        else {
          c = Color.YELLOW;
          natStatus = Messages.lookup("vpn", "natProxyMode");
        }

        if ((this.peerInfo.isClient()) && 
          (!this.peerInfo.isLocal()) && 
          (VpnManager.getInstance().isDenied(this.peerInfo.getDisplayName()))) {
          c = Color.RED;
          natStatus = Messages.lookup("deny");
        }
      }
    }

    this.natStatusField.setText(natStatus);
    this.natStatusField.setBackground(c);
  }

  /**
   * Always rebuilds the status line from the local node. An empty peerId keeps the previously
   * shown peer. A name that is not found sets peerInfo to null and hides the chat button, but
   * leaves the other fields holding the old peer's values.
   */
  public void showPeer(String peerId)
  {
    String statusValue = "";
    PeerInfo pi = PeerInfo.getLocalInfo();
    if (pi.isActive()) {
      // Produces text such as the loginAs message, the quoted local name, the usingProtocol
      // message and the protocol, ending with a trailing space.
      statusValue = Messages.lookup("vpn", "loginAs") + 
        " \"" + PeerInfo.getLocalInfo().getDisplayName() + "\" " + 
        Messages.lookup("vpn", "usingProtocol") + " " + 
        pi.getProtocol() + "" + " ";
    } else if (ClientSettings.getInstance().isClientMode()) {
      statusValue = Messages.lookup("vpn", "notLogin");
    } else {
      statusValue = Messages.lookup("vpn", "vpnServerListenOn") + " " + pi.getVpnAddress();
    }
    this.statusField.setText(statusValue);
    if (!peerId.equals("")) {
      this.peerInfo = PeerInfo.findByName(peerId);
    }
    if (this.peerInfo == null) {
      getPrivateChatButton().setVisible(false);
    }
    else {
      this.peerId = peerId;
      this.peerNameField.setText(this.peerInfo.getDisplayName());
      // A dirty peer shows its auth key and any other peer shows its bound host address;
      // openShareFolder and the table menu choose the address the same way.
      String vpnIP = this.peerInfo.isDirty() ? this.peerInfo.getAuthKey() : this.peerInfo.getBoundHostAddress();
      this.vpnIpField.setText(vpnIP);
      this.nameField.setText(this.peerInfo.getNetmask());
      // The protocol row shows the protocol for client peers and the peer's VPN address for other
      // peers.
      if (this.peerInfo.isClient())
        this.protocolField.setText(this.peerInfo.getProtocol());
      else
        this.protocolField.setText(this.peerInfo.getVpnAddress());
      if (this.peerInfo.getRemoteHost() != null) {
        this.publicIpField.setText(this.peerInfo.getRemoteHost());
        this.publicPortField.setText("" + this.peerInfo.getRemotePort());
        // Outside client mode, a peer that is not a client keeps its host shown but has its port
        // blanked.
        if ((!ClientSettings.getInstance().isClientMode()) && (!this.peerInfo.isClient()))
        {
          this.publicPortField.setText("");
        }
      }
      else {
        this.publicIpField.setText("");
        this.publicPortField.setText("");
      }
      // The version field is filled only outside client mode, which matches buildPanel adding that
      // row only then.
      if (!ClientSettings.getInstance().isClientMode()) {
        this.versionField.setText(this.peerInfo.getInterfaceName());
      }
      if (this.peerInfo.isLocal())
        getPrivateChatButton().setVisible(false);
      else {
        getPrivateChatButton().setVisible(true);
      }
      refreshNatStatus();

      if (logger.isDebugEnabled()) {
        logger.debug("peer os name:" + this.peerInfo.getDnsServer());
        logger.debug("peer os version:" + this.peerInfo.getDns());
      }
    }
  }

  @Override
  public void buildPanel()
  {
    // Runs first because every row below goes into the inherited contentPanel, using the inherited
    // constraints object.
    super.buildPanel();
    JPanel linkPanel = new JPanel();
    linkPanel.setLayout(new FlowLayout());
    linkPanel.add(getPrivateChatButton());

    // The share button is added only on Linux or Windows.
    if ((OsDetector.isLinux()) || (OsDetector.isWindows()))
    {
      linkPanel.add(createViewSharesButton());
    }
    // Each row follows the same pattern: the label goes in column 0, the field goes in column 1,
    // and then gridy moves down one row.
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("peer")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(this.peerNameField, this.constraints);
    this.peerNameField.setEditable(false);
    this.constraints.gridy += 1;

    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("vpn", "vpnIP")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(getVpnIpField(), this.constraints);
    this.constraints.gridy += 1;

    // Only creates the field that showPeer writes the netmask into; no label or cell is added for
    // it.
    getNameField();

    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("protocol")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(getProtocolField(), this.constraints);
    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("vpn", "publicIP")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(getPublicIpField(), this.constraints);
    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("vpn", "publicPort")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(getPublicPortField(), this.constraints);
    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("vpn", "natType")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(this.natTypeField, this.constraints);
    this.natTypeField.setEditable(false);
    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("vpn", "traverseNATstatus")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(this.natStatusField, this.constraints);
    this.natStatusField.setEditable(false);
    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("vpn", "traverseNATIP")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(this.natIpField, this.constraints);
    this.natIpField.setEditable(false);
    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    this.contentPanel.add(new JLabel(Messages.lookup("vpn", "traverseNATPort")), this.constraints);
    this.constraints.gridx += 1;
    this.contentPanel.add(this.natPortField, this.constraints);
    this.natPortField.setEditable(false);
    // The version row exists only outside client mode.
    if (!ClientSettings.getInstance().isClientMode()) {
      this.constraints.gridy += 1;
      this.constraints.gridx = 0;
      this.contentPanel.add(new JLabel(Messages.lookup("about", "version")), this.constraints);
      this.constraints.gridx += 1;
      this.contentPanel.add(this.versionField, this.constraints);
      this.versionField.setEditable(false);
    }
    this.constraints.gridy += 1;
    this.constraints.gridx = 0;
    // The link panel spans both columns. gridwidth goes back to 1 because constraints is shared,
    // and any later add would otherwise be two columns wide.
    this.constraints.gridwidth = 2;
    this.contentPanel.add(linkPanel, this.constraints);
    this.constraints.gridwidth = 1;
  }
  /**
   * Each of these getters creates a read-only field on its first call and returns that same field
   * afterwards.
   */
  private JTextField getVpnIpField() {
    if (this.vpnIpField == null) {
      this.vpnIpField = new JTextField();
      this.vpnIpField.setEditable(false);
    }
    return this.vpnIpField;
  }
  private JTextField getProtocolField() {
    if (this.protocolField == null) {
      this.protocolField = new JTextField();
      this.protocolField.setEditable(false);
    }
    return this.protocolField;
  }
  private JTextField getNameField() {
    if (this.nameField == null) {
      this.nameField = new JTextField();
      this.nameField.setEditable(false);
    }
    return this.nameField;
  }
  private JTextField getSpareField() {
    if (this.spareField == null) {
      this.spareField = new JTextField();
      this.spareField.setEditable(false);
    }
    return this.spareField;
  }
  private JTextField getPublicIpField() {
    if (this.publicIpField == null) {
      this.publicIpField = new JTextField();
      this.publicIpField.setEditable(false);
    }
    return this.publicIpField;
  }
  private JTextField getPublicPortField() {
    if (this.publicPortField == null) {
      this.publicPortField = new JTextField();
      this.publicPortField.setEditable(false);
    }
    return this.publicPortField;
  }

  public PeerInfo getPeerInfo() {
    return this.peerInfo;
  }
  public void setPeerInfo(PeerInfo peerInfo) {
    this.peerInfo = peerInfo;
  }
  /**
   * Opens the peer's shares. The address is chosen as in showPeer and then checked. On Windows,
   * Linux and FreeBSD a command of the form prefix + address + postfix is run, with the prefix and
   * postfix taken from config keys that have per-OS defaults. On Mac the address is handed to
   * OpenProxy or the browser launcher unless a custom smb prefix is configured.
   */
  public void openShareFolder(int mode) {
    String ip = this.peerInfo.isDirty() ? this.peerInfo.getAuthKey() : this.peerInfo.getBoundHostAddress();
    if (!isHostAddress(ip)) {
      logger.error("invalid peer address:" + ip);
      return;
    }
    String prefixStr = "";
    String postfixStr = "";
    String runStr = "";
    String customRunStr = null;

    if (logger.isDebugEnabled()) {
      logger.debug("os name:" + this.peerInfo.getDnsServer());
      logger.debug("os version:" + this.peerInfo.getDns());
    }

    if (OsDetector.isWindows()) {
      prefixStr = ConfigManager.getValueOrDefault("sambaCommandPrefix", "cmd.exe /C start \\\\");
      postfixStr = ConfigManager.getValueOrDefault("sambaCommandPostfix", "");
    } else if (OsDetector.isLinux()) {
      prefixStr = ConfigManager.getValueOrDefault("sambaCommandPrefix", "nautilus smb://");
      postfixStr = ConfigManager.getValueOrDefault("sambaCommandPostfix", "");
    } else if (OsDetector.isFreeBsd()) {
      prefixStr = ConfigManager.getValueOrDefault("sambaCommandPrefix", "konqueror smb://");
      postfixStr = ConfigManager.getValueOrDefault("sambaCommandPostfix", "");
    }
    else if (OsDetector.isMac()) {
      // mode 0 opens the share over smb, any other mode over afp
      if (mode == 0) {
        // An empty default means a blank config value sends mode 0 to the proxy or launcher. A
        // non-blank prefix instead falls through and is run as a command like on the other
        // systems.
        String prefixStr2 = ConfigManager.getValueOrDefault("sambaCommandPrefix", "");
        String postfixStr2 = ConfigManager.getValueOrDefault("sambaCommandPostfix", "");
        if ((prefixStr2 == null) || (prefixStr2.trim().equals(""))) {
          if (OpenProxy.isOpenProxyExist()) {
            OpenProxy.sendOpenRequest(0, ip);
          } else {
            BrowserLauncher.openWithScheme(ip, "smb");
          }
        } else {
          prefixStr = prefixStr2;
          postfixStr = postfixStr2;
        }
      }
      else if (OpenProxy.isOpenProxyExist()) {
        OpenProxy.sendOpenRequest(2, ip);
      } else {
        BrowserLauncher.openWithScheme(ip, "afp");
      }
      // The proxy and launcher paths leave prefixStr empty, so they stop here without running a
      // command.
      if (prefixStr.equals("")) {
        return;
      }
    }
    else {
      // Any other OS does nothing.
      return;
    }

    if (customRunStr == null) {
      prefixStr.replaceAll("--", "");
      postfixStr.replaceAll("--", "");

      runStr = prefixStr + ip + postfixStr;
      if (logger.isDebugEnabled()) {
        logger.debug("run command:" + runStr);
      }
      Runtime runtime = Runtime.getRuntime();
      try {
        // exec(String) splits the command on whitespace without shell quoting, so the address must
        // not contain spaces.
        runtime.exec(runStr);
      } catch (IOException e) {
        logger.error(e, e);
      }
    }
  }
  /**
   * Accepts only non-empty ASCII letters, digits, '.', ':' and '-', with no leading '-'. For
   * example, "fe80::1" and "host-1.lan" pass, but "" fails.
   */
  private static boolean isHostAddress(String s) {
    if ((s == null) || (s.length() == 0)) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      boolean ok = ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))
        || ((ch >= '0') && (ch <= '9')) || (ch == '.') || (ch == ':') || (ch == '-');
      if (!ok) {
        return false;
      }
    }
    return s.charAt(0) != '-';
  }
  /**
   * Each call makes a new button and replaces the stored one, so it is meant to be called once,
   * from buildPanel.
   */
  public JButton createViewSharesButton() {
    this.viewSharesButton = new JButton(Messages.lookup("vpn", "viewShareFiles"));
    this.viewSharesButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerInfoPanel.this.openShareFolder(0);
      }
    });
    return this.viewSharesButton;
  }

  /**
   * Does nothing when the shown peer has no display name or equals the local peer. The room name
   * puts the shown peer first, so "alice" seen from "bob" gives "alice;bob".
   */
  public void openPrivateChat() {
    String chatWith = this.peerInfo.getDisplayName();
    if ((chatWith == null) || chatWith.equals(""))
      return;
    PeerInfo localInfo = PeerInfo.getLocalInfo();
    if (localInfo.equals(this.peerInfo)) {
      return;
    }
    String chatRoom = chatWith + ";" + localInfo.getDisplayName();

    ChatWindow.windowFor(chatRoom).getFrame().setVisible(true);
  }

  public void doNothing() {
  }
  /**
   * The button is created once and its visibility is then switched by showPeer depending on
   * whether the shown peer is local.
   */
  public JButton getPrivateChatButton() {
    if (this.privateChatButton == null) {
      this.privateChatButton = new JButton(Messages.lookup("vpn", "privateChat"));
      this.privateChatButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          PeerInfoPanel.this.openPrivateChat();
        }
      });
    }
    return this.privateChatButton;
  }
}
