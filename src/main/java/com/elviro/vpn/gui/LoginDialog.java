/*
 * Shows a modal VPN login form, saves its fields through ConfigManager and drives the connection
 * attempt. One shared dialog is built once. createContentPane puts the form above an import/export
 * panel in a vertical split pane, loadSettings fills the fields from stored configuration, and
 * refreshLayout shows or hides the advanced and cluster fields according to the "simpleLogin" flag
 * and the cluster setting. A login starts from the button or from Enter in the password field.
 * doLogin then runs on a worker thread behind a progress glass pane: it writes the entered values
 * back to configuration, fills the local PeerInfo, initialises VPNGui and polls the shared
 * connection state in waitForLogin. The vpnRunning flag in ClientSettings marks a running doLogin
 * and blocks closing the window until it ends.
 */
package com.elviro.vpn.gui;

import filedrop.FileDropTarget;

import app.logging.LogConfig;
import app.dradevio.UsbKeyManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.DelimitedParams;
import com.elviro.common.OsDetector;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.HeartbeatSender;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.usb.UsbKeySettingPanel;

import i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class LoginDialog extends JDialog {

	private JPanel formPanel = null;
	private JLabel userNameLabel = null;

	private JTextField hostField = null;
	private JTextField portField = null;

	private JTextField clusterHostField = null;
	private JTextField clusterPortField = null;
	private JCheckBox clusterCheckBox = null;

	private JCheckBox oneUdpCheckBox = null;
	private JTextField localPortField = null;
	private JTextField userNameField = null;
	private JPasswordField passwordField = null;

	private JButton cancelButton = null;
	private JButton loginButton = null;
	private JButton networkProxyButton = null;
	private JButton registerButton = null;
	private JCheckBox advancedCheckBox = null;
	private JComboBox protocolComboBox = null;

	private JCheckBox savePasswordCheckBox = null;
	private JLabel hostLabel = new JLabel();

	private JLabel portLabel = new JLabel();

	private JLabel clusterHostLabel = new JLabel();
	private JLabel clusterPortLabel = new JLabel();
	private JLabel protocolLabel = new JLabel(Messages.lookup("protocol"));
	private JLabel encryptionLabel = new JLabel(Messages.lookup("encryption"));
	private JLabel compressionLabel = new JLabel(Messages.lookup("compression"));
	private JLabel setLocalPortLabel = new JLabel(Messages.lookup("vpn", "setLocalPort"));
	private JLabel localPortLabel = new JLabel(Messages.lookup("vpn", "localPort"));
	private JComboBox encryptionComboBox = new JComboBox();
	private JComboBox compressionComboBox = null;

	private JSplitPane splitPane = null;

	/**
	 * The single dialog returned by getInstance. startLogin sets the progress glass pane on it, so
	 * the login thread expects the dialog to have been created through getInstance.
	 */
	private static LoginDialog instance = null;

	public static int loginCount = 0;

	private static Logger logger = LogConfig.getLogger(LoginDialog.class);

	/**
	 * Creates the dialog on the first call only. Later calls return the same dialog and ignore the
	 * frame they pass.
	 */
	public static LoginDialog getInstance(Frame frame) {
		if (instance == null) {
			instance = new LoginDialog(frame);
		}
		return instance;
	}

	/**
	 * Adds a listener alongside the one getLoginButton already attaches, so each click runs both
	 * startLogin and the caller's listener.
	 */
	public void addLoginListener(ActionListener actionListener) {
		getLoginButton().addActionListener(actionListener);
	}

	public void addProxyListener(ActionListener actionListener) {
		getNetworkProxyButton().addActionListener(actionListener);
	}

	public void addCancelListener(ActionListener actionListener) {
		getCancelButton().addActionListener(actionListener);
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText(Messages.lookup("cancel"));
			// Hides the dialog through the overridden setVisible, which also moves the split pane
			// divider.
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * @return the network proxy button
	 */
	private JButton getNetworkProxyButton() {
		if (networkProxyButton == null) {
			networkProxyButton = new JButton();
			networkProxyButton.setText(Messages.lookup("vpn", "networkProxy"));
			// Each click builds a new ProxySettingsPanel and loads its data. The modal dialog
			// blocks this handler until the dialog is closed.
			networkProxyButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ProxySettingsPanel settingsPanel = new ProxySettingsPanel();
					settingsPanel.initData();
					BaseDialog baseDialog = new BaseDialog(settingsPanel);
					baseDialog.setHideOnClose(true);
					baseDialog.setSize(518, 315);
					CommonUtils.centerDialog(baseDialog);
					baseDialog.setModal(true);
					baseDialog.setVisible(true);
				}
			});
		}
		return networkProxyButton;
	}

	private JCheckBox getClusterCheckBox() {
		if (clusterCheckBox == null) {
			clusterCheckBox = new JCheckBox();
			// Stores the selection under "cluster". refreshLayout then chooses which host and port
			// fields to show from ClientSettings.isCluster.
			clusterCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ConfigManager.setBoolean("cluster", clusterCheckBox.isSelected());
					refreshLayout();
				}
			});
		}
		return clusterCheckBox;
	}

	private JCheckBox getOneUdpCheckBox() {
		if (oneUdpCheckBox == null) {
			oneUdpCheckBox = new JCheckBox();

			// Inverts the stored "oneUDP" value (default true) instead of reading the box.
			// loadSettings and doLogin keep the value and the box matched. refreshLayout then
			// enables the local port field from the box's selection.
			oneUdpCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ConfigManager.setBoolean("oneUDP", !ConfigManager.getBoolean(
							"oneUDP", true));
					refreshLayout();
				}
			});
		}
		return oneUdpCheckBox;
	}

	private JCheckBox getAdvancedCheckBox() {
		if (advancedCheckBox == null) {
			advancedCheckBox = new JCheckBox();
			// Inverts "simpleLogin" (default true). refreshLayout then sets this box's selection
			// from the stored value, so the box and the flag stay matched.
			advancedCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					ConfigManager.setBoolean("simpleLogin", !ConfigManager.getBoolean(
							"simpleLogin", true));
					refreshLayout();
				}
			});
		}
		return advancedCheckBox;
	}

	/**
	 * Touches every field that createFormPanel creates, so it can only run after that method.
	 * createContentPane calls it once, and each checkbox listener calls it after changing
	 * configuration.
	 */
	private void refreshLayout() {
		advancedCheckBox.setText(Messages.lookup("advanced"));
		if (ConfigManager.getBoolean("simpleLogin", true)) {
			advancedCheckBox.setSelected(false);
			savePasswordCheckBox.setVisible(false);

			portLabel.setVisible(false);
			protocolLabel.setVisible(false);
			encryptionLabel.setVisible(false);
			compressionLabel.setVisible(false);

			portField.setVisible(false);
			protocolComboBox.setVisible(false);
			encryptionComboBox.setVisible(false);
			compressionComboBox.setVisible(false);
			registerButton.setVisible(false);
			networkProxyButton.setVisible(false);
			setLocalPortLabel.setVisible(false);
			localPortLabel.setVisible(false);
			oneUdpCheckBox.setVisible(false);
			localPortField.setVisible(false);
			// A divider position far below the form keeps the lower import/export pane out of view
			// in simple mode.
			splitPane.setDividerLocation(10000);
		}
		else {
			advancedCheckBox.setSelected(true);
			savePasswordCheckBox.setVisible(true);
			portLabel.setVisible(true);
			protocolLabel.setVisible(true);
			encryptionLabel.setVisible(true);
			compressionLabel.setVisible(true);

			portField.setVisible(true);
			protocolComboBox.setVisible(true);
			encryptionComboBox.setVisible(true);
			compressionComboBox.setVisible(true);
			registerButton.setVisible(true);
			networkProxyButton.setVisible(true);
			setLocalPortLabel.setVisible(true);
			localPortLabel.setVisible(true);
			oneUdpCheckBox.setVisible(true);
			localPortField.setVisible(true);
		}
		// Runs after the simple/advanced block and overrides it for the server host and port. In
		// cluster mode they are hidden even in advanced mode; otherwise they are shown even in
		// simple mode.
		if (ClientSettings.getInstance().isCluster()) {
			clusterHostLabel.setVisible(true);
			clusterPortLabel.setVisible(true);
			clusterHostField.setVisible(true);
			clusterPortField.setVisible(true);

			hostLabel.setVisible(false);
			portLabel.setVisible(false);

			this.hostField.setVisible(false);
			this.portField.setVisible(false);
		}
		else {
			clusterHostLabel.setVisible(false);
			clusterPortLabel.setVisible(false);
			clusterHostField.setVisible(false);
			clusterPortField.setVisible(false);

			hostLabel.setVisible(true);
			portLabel.setVisible(true);

			hostField.setVisible(true);
			portField.setVisible(true);
		}
		// The local port field is editable only while the one-UDP box is ticked. This can undo the
		// protocol combo listener, which disables the field for any protocol other than UDP.
		if (this.oneUdpCheckBox.isSelected()) {
			this.localPortField.setEnabled(true);
		}
		else {
			this.localPortField.setEnabled(false);
		}
		// Packs to the preferred size, then adds 180 by 80 pixels of margin, the same growth that
		// setVisible applies.
		pack();
		setSize(getWidth() + 180, getHeight() + 80);
		// The divider is placed after the pack and resize. Advanced mode uses 460 pixels on
		// Windows and 415 elsewhere.
		if (ConfigManager.getBoolean("simpleLogin", true)) {
			splitPane.setDividerLocation(10000);
		}
		else {
			if (OsDetector.isWindows()) {
				splitPane.setDividerLocation(460);
			}
			else {
				splitPane.setDividerLocation(415);
			}
		}
	}

	/**
	 * Get the button for register
	 *
	 * @return the register button
	 */
	public JButton getRegisterButton() {
		if (registerButton == null) {
			registerButton = new JButton();
			registerButton.setText(Messages.lookup("vpn", "registerNewVPNAccount"));

			registerButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// While the connection state is 5, clicks do nothing. The state is set to 5
					// only after doLogin(true) returns.
					if (ClientSettings.getInstance().getConnectionState() == 5) {
						return;
					}
					// Register mode skips the credential check and the wait. It still stores
					// configuration and initialises VPNGui with an empty user name before the
					// registration form opens.
					doLogin(true);
					ClientSettings.getInstance().setConnectionState(5);
					// The shared RegisterPanel receives the server host only after doLogin has
					// saved it. The modal dialog blocks this handler until it is closed.
					BaseDialog registerDialog = new BaseDialog(RegisterPanel.
							getInstance());
					RegisterPanel.getInstance().fillVpnServerHost();
					registerDialog.setSize(640, 480);
					registerDialog.setKeepContent(true);
					registerDialog.setModal(true);
					registerDialog.setVisible(true);
					registerDialog.toFront();
				}
			});
		}
		return registerButton;
	}

	/**
	 * Entry point used by the login worker thread. Returns true when the local peer is already
	 * active or when waitForLogin succeeds.
	 */
	boolean login() {
		return doLogin(false);
	}

	/**
	 * Synchronized, so a login and a register click run one at a time. vpnRunning is set for the
	 * whole call and cleared in finally, so processWindowEvent refuses to close the dialog until
	 * this method returns or throws.
	 */
	private synchronized boolean doLogin(boolean register) {
		try {
			ClientSettings.getInstance().setVpnRunning(true);
			boolean usPort = ClientSettings.getInstance().isUsbKeyEnabled();

			if (usPort) {
				UsbKeySettingPanel.getInstance().validateInput();
			}
			PeerInfo peerInfo = PeerInfo.getLocalInfo();
			// An already active local peer counts as logged in: nothing is read or saved, and the
			// dialog stays as it is.
			if (peerInfo.isActive()) {
				return true;
			}
			String vpnHost = hostField.getText().trim();
			// The default host written by loadSettings gets a hint tooltip; any other host clears
			// the tooltip.
			if (vpnHost.equals("vpnserver.example")) {
				hostField.setToolTipText(Messages.lookup("vpn", "loginVPNHostTip"));
			}
			else {
				hostField.setToolTipText("");
			}
			String vpnPort = portField.getText().trim();
			// An empty or non-numeric port makes parseInt throw NumberFormatException before
			// anything is saved. The finally block still clears vpnRunning.
			int remotePort = Integer.parseInt(vpnPort);
			String userName = userNameField.getText().trim();
			String password = String.valueOf(passwordField.getPassword());

			// A blank user name or password stops a login with an error box. In register mode both
			// may be empty.
			if (!register &&
				(userName.trim().equals("") || password.trim().equals(""))) {
				JOptionPane.showMessageDialog(null,
											  Messages.lookup(
						"shouldInputUserandPassword"),
											  Messages.lookup("error"),
											  JOptionPane.ERROR_MESSAGE);

				return false;
			}
			String vpnClusterHost = clusterHostField.getText().trim();
			String vpnCLusterPort = clusterPortField.getText().trim();

			// Configuration is written only when a user name was entered, so a register click with
			// an empty name saves nothing here.
			if (userName.length() > 0) {
				ConfigManager.setValue("userName", userName);
				ConfigManager.setValue("remoteHost", vpnHost);
				ConfigManager.setValue("remotePort", vpnPort);
				ConfigManager.setValue("remoteClusterHost", vpnClusterHost);
				ConfigManager.setValue("remoteClusterPort", vpnCLusterPort);
				// Stays "0" unless one-UDP is ticked. For example, TCP without the box gives
				// "protocol=TCP,port=0", and UDP with the box and port 25000 gives
				// "protocol=UDP,port=25000".
				String localPort = "0";

				ConfigManager.setBoolean("oneUDP", oneUdpCheckBox.isSelected());
				if (oneUdpCheckBox.isSelected()) {
					localPort = localPortField.getText().trim();
					ConfigManager.setValue("localPort", localPort);
				}
				ConfigManager.setValue("multiListener",
									   "protocol=" + protocolComboBox.
									   getSelectedItem() + ",port=" + localPort);
				// Stores the combo index as text: "0" for the auto entry and "1" for no
				// compression, in the order loadSettings adds them.
				ConfigManager.setValue("compressData",
									   "" + compressionComboBox.
									   getSelectedIndex());
				// Stored password settings change only on a real login. When saving is ticked the
				// encrypted password is stored; otherwise the stored password is blanked.
				if (!register) {
					if (savePasswordCheckBox.isSelected()) {
						ConfigManager.setValue("password",
											   PasswordEncryptor.getInstance().
											   encrypt(password));
						ConfigManager.setValue("savePassword", "true");
					}
					else {
						ConfigManager.setValue("password", "");
						ConfigManager.setValue("savePassword", "false");
					}
				}
			}
			// Registration sends an empty user name and extra info; a login sends the typed user
			// name and password.
			if (register) {
				peerInfo.setUserName("");
				peerInfo.setExtraInfo("");
			}
			else {
				peerInfo.setUserName(userName);
				peerInfo.setExtraInfo(password);
			}
			peerInfo.setHostName(vpnHost);
			peerInfo.setTimeout(remotePort);
			// The state is reset to 0 before VPNGui.init, so waitForLogin stops early only when
			// the state is changed after this point.
			ClientSettings.getInstance().setConnectionState(0);
			if (usPort) {
				UsbKeyManager.getAltInstance().getUserName();
			}
			VPNGui.init();
			if (register) {
				return true;
			}
			else {
				// On success the dialog hides, and the password field is cleared unless the
				// password is to be kept.
				if (waitForLogin()) {
					this.setVisible(false);
					if (!this.savePasswordCheckBox.isSelected()) {
						passwordField.setText("");
					}
					return true;
				}
				logger.error("failed after wait");
			}
			return false;
		}
		finally {
			ClientSettings.getInstance().setVpnRunning(false);
		}

	}

	private JButton getLoginButton() {
		if (loginButton == null) {
			loginButton = new JButton();
			loginButton.setText(Messages.lookup("login"));

			// Runs startLogin; any listeners added through addLoginListener run as well.
			loginButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					startLogin();
				}
			});
		}
		return loginButton;
	}

	/**
	 * Called both from the login button and from Enter in the password field. The button is
	 * disabled while the worker thread starts.
	 */
	private void startLogin() {
		loginButton.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				// The progress panel serves as the dialog's glass pane while login runs. Any
				// exception from login is logged here and goes no further.
				ProgressPanel progressPanel = ProgressPanel.getInstance(Messages.
						lookup("login") +
						"...");
				instance.setGlassPane(progressPanel);
				progressPanel.showProgress();
				try {
					login();
				}
				catch (Exception ex) {
					logger.error(ex, ex);
				}
				finally {
					ProgressPanel.getInstance(Messages.lookup("login") +
											  "...").hideProgress();
				}
			}
		}).start();
		// The calling thread sleeps half a second and then re-enables the button, whether or not
		// the worker has finished.
		CommonUtils.sleep(500);
		loginButton.setEnabled(true);
	}

	/**
	 * Polls the shared connection state every 500 ms for at most 30 rounds, about 15 seconds, and
	 * stops as soon as the state is no longer 0. Returns true only when the state is 1; every
	 * other path returns false.
	 */
	public boolean waitForLogin() {
		boolean connected = false;

		for (int i = 0; i < 30; i++) {
			// An interrupt during the sleep is ignored, and polling continues with the next round.
			try {
				Thread.yield();
				Thread.sleep(500);
			}
			catch (InterruptedException ex) {
			}
			if (ClientSettings.getInstance().getConnectionState() != 0) {
				// connection succeeded or connection failed
				break; //for
			}
		}

		int errorCode = ClientSettings.getInstance().getConnectionState();
		if (errorCode == 1) {
			return true;
		}

		// A state still at 0 after the loop means the wait ran out. It is recorded as state 3 so
		// that it is reported as a timeout below.
		if (errorCode == 0) {
			errorCode = 3;
			ClientSettings.getInstance().setConnectionState(3);
		}
		// By Java precedence this reads (no autoLogin and no relogin in progress) or dialog
		// visible. Failures are therefore reported and the VPN stopped whenever the dialog is
		// showing, and otherwise only when no automatic login is running.
		if (!ConfigManager.getBoolean("autoLogin", false) &&
			!HeartbeatSender.getInstance().isReloginInProgress() || isVisible()) {
			VpnController.getInstance().stopVpn();

			if (errorCode == 3) {
				/*
				 * timeout
				 */
				EventMessage.postEventWithDetail(10, -1,
						Messages.lookup("vpn", "loginTimeout"), null);
			}
			else if (errorCode == 10) {
				// States 10 and 11 get their own messages. Any other failed state only stops the
				// VPN, with no message posted.
				EventMessage.postEventWithDetail(10, -1,
						Messages.lookup("cluster", "cantGetResponseFromLB"),
						null);
			}
			else if (errorCode == 11) {
				EventMessage.postEventWithDetail(10, -1,
						Messages.lookup("cluster", "cantFindServerNode"),
						null);
			}
		}
		else {
			// During an automatic login or relogin with the dialog hidden, the VPN is left running
			// and only a warning is logged.
			logger.warn(
					"Auto login is in progress.If the login was failed in 5 minutes, please check your network.");
		}
		return connected;
	}

	/**
	 * Private, so getInstance is the only way to create the dialog. Window closing is handled in
	 * processWindowEvent instead of by a default close action. The height grows by 50 pixels after
	 * pack.
	 */
	private LoginDialog(Frame owner) {
		super(owner);
		initLayout();
		super.firePropertyChange("closable", Boolean.TRUE, Boolean.FALSE);
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		setSize(getWidth(), getHeight() + 50);
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (!ClientSettings.getInstance().isVpnRunning()) {
				this.setVisible(false);
			}
			else {
				logger.warn(
						"Login is in progress, you can't close the login dialog.");
			}
		}
	}

	private void initLayout() {
		setContentPane(createContentPane());
		setTitle(Messages.lookup("login"));
	}

	/**
	 * The split pane must exist before refreshLayout moves its divider. createFormPanel must run
	 * first so that every field refreshLayout touches already exists.
	 */
	public JPanel createContentPane() {
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());

		splitPane = new JSplitPane();

		splitPane.setLeftComponent(createFormPanel());
		ImportExportPanel importExportPanel = new ImportExportPanel();
		importExportPanel.setMaximumSize(new Dimension(200, 50));

		splitPane.setRightComponent(importExportPanel);
		splitPane.setOneTouchExpandable(true);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(10);
		// Initial proportional divider position, which refreshLayout immediately replaces with a
		// pixel position.
		splitPane.setDividerLocation(0.99);
		refreshLayout();
		contentPane.add(splitPane, BorderLayout.CENTER);
		return contentPane;
	}

	/**
	 * Builds the form once; later calls return the cached panel. Each row advances gridy, labels
	 * sit in column 0, and inputs span columns 1 to 3.
	 */
	private JPanel createFormPanel() {
		if (formPanel == null) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.gridwidth = 1;
			constraints.gridx = 0;
			constraints.insets = new Insets(10, 10, 10, 10);
			formPanel = new JPanel();
			formPanel.setLayout(new GridBagLayout());

			// The cluster checkbox row exists only when "gui_cluster" is set, so clusterCheckBox
			// may stay null; loadSettings checks for that.
			if (ConfigManager.getBoolean("gui_cluster", false)) {
				formPanel.add(new JLabel("Cluster"), constraints);
				constraints.gridx = 1;
				constraints.gridwidth = 3;
				formPanel.add(getClusterCheckBox(), constraints);

			}
			constraints.gridx = 0;
			constraints.gridy++;
			clusterHostLabel.setText(Messages.lookup("cluster",
					"vpnServerLoadBHost"));

			formPanel.add(clusterHostLabel, constraints);

			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getClusterHostField(), constraints);
			constraints.gridx = 0;
			constraints.gridy++;
			clusterPortLabel.setText(Messages.lookup("cluster",
					"vpnServerLoadBPort"));
			formPanel.add(clusterPortLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getClusterPortField(), constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			hostLabel.setText(Messages.lookup("vpn", "vpnServerHost"));
			formPanel.add(hostLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getHostField(), constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			portLabel.setText(Messages.lookup("vpn", "vpnServerPort"));
			formPanel.add(portLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getPortField(), constraints);

			constraints.gridy++;
			constraints.gridx = 0;
			userNameLabel = new JLabel();
			userNameLabel.setText(Messages.lookup("userName"));
			formPanel.add(userNameLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getUserNameField(), constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			constraints.gridwidth = 1;
			formPanel.add(new JLabel(Messages.lookup("password")), constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getPasswordField(), constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			constraints.gridwidth = 1;
			formPanel.add(protocolLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getProtocolComboBox(), constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			constraints.gridwidth = 1;
			formPanel.add(encryptionLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(encryptionComboBox, constraints);
			// The encryption combo holds a single "auto" entry, and none of the methods here read
			// its value.
			encryptionComboBox.addItem(Messages.lookup("auto"));

			constraints.gridx = 0;
			constraints.gridy++;
			constraints.gridwidth = 1;
			formPanel.add(compressionLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getCompressionComboBox(), constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			constraints.gridwidth = 1;
			formPanel.add(setLocalPortLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getOneUdpCheckBox(), constraints);

			constraints.gridx = 0;
			constraints.gridy++;

			constraints.gridwidth = 1;

			formPanel.add(localPortLabel, constraints);
			constraints.gridx = 1;
			constraints.gridwidth = 3;
			formPanel.add(getLocalPortField(), constraints);

			// The save-password and advanced checkboxes share the row below the local port, in
			// columns 1 and 2.
			constraints.gridy++;
			constraints.gridwidth = 1;
			constraints.gridx = 1;
			formPanel.add(getSavePasswordCheckBox(), constraints);
			constraints.gridx++;
			formPanel.add(getAdvancedCheckBox(), constraints);
			// Buttons fill the last row from right to left: cancel in column 3, then login,
			// network proxy, and register in column 0.
			constraints.gridx = 3;
			constraints.gridy++;
			constraints.gridwidth = 1;
			formPanel.add(getCancelButton(), constraints);
			constraints.gridx--;
			formPanel.add(getLoginButton(), constraints);
			constraints.gridx--;
			formPanel.add(getNetworkProxyButton(), constraints);
			constraints.gridx--;
			formPanel.add(getRegisterButton(), constraints);
			// Stored values are loaded only after every field above exists, because loadSettings
			// writes into all of them.
			loadSettings(false);

			// Files dropped onto the dialog are passed to VpnMainFrame.openFiles.
			new FileDropTarget(this,
						 new FileDropTarget.Listener() {
				public void onFilesDropped(File[] droppedFiles) {
					VpnMainFrame.openFiles(droppedFiles);
				}
			});

		}
		return formPanel;
	}

	@Override
	public void setVisible(boolean b) {
		if (b) {
			setModal(true);
			pack();
			setSize(this.getWidth() + 180, this.getHeight() + 80);
			// centred at its final size
			CommonUtils.centerDialog(this);
		}
		splitPane.setDividerLocation(this.getHeight());
		super.setVisible(b);
		if (b) {
			getPasswordField().requestFocus(true);
		}
	}

	/**
	 * Writes host, port, user name, protocol and compression without trying to connect. Unlike
	 * doLogin, it always stores port 0 in multiListener and leaves the cluster, one-UDP and
	 * password values untouched. A non-numeric port makes parseInt throw before anything is
	 * written.
	 */
	public void saveSettings() {
		String vpnHost = hostField.getText().trim();
		String vpnPort = portField.getText().trim();
		int remotePort = Integer.parseInt(vpnPort);
		String userName = userNameField.getText().trim();
		String password = String.valueOf(passwordField.getPassword());
		ConfigManager.setValue("userName", userName);
		ConfigManager.setValue("remoteHost", vpnHost);
		ConfigManager.setValue("remotePort", vpnPort);
		ConfigManager.setValue("multiListener",
							   "protocol=" +
							   protocolComboBox.getSelectedItem() +
							   ",port=" + "0");
		ConfigManager.setValue("compressData",
							   "" + compressionComboBox.getSelectedIndex());

	}

	/**
	 * With reload true, configuration is read again first. Every field must already exist, so this
	 * runs from createFormPanel after the fields are built.
	 */
	public void loadSettings(boolean reload) {
		if (reload) {
			ConfigManager.reloadConfig();
		}

		if (ConfigManager.getValueOrDefault("savePassword", "false").equals("true")) {
			this.savePasswordCheckBox.setSelected(true);
		}
		String remoteHost = ConfigManager.getValueOrDefault("remoteHost",
				"vpnserver.example");
		hostField.setText(remoteHost);
		if (remoteHost.equals("vpnserver.example")) {
			hostField.setToolTipText(Messages.lookup("vpn", "loginVPNHostTip"));
		}
		// Each call installs a new LongRangeDocument with bounds 1 to 65534 on the port field
		// before setting its text, so the stored text goes through that document.
		portField.setDocument(new LongRangeDocument(false, 1L, 65534L));
		portField.setText(ConfigManager.getValueOrDefault("remotePort", "25000"));
		localPortField.setDocument(new LongRangeDocument(false, 1L, 65534L));
		localPortField.setText(ConfigManager.getValueOrDefault("localPort", "25000"));
		oneUdpCheckBox.setSelected(ConfigManager.getBoolean("oneUDP", true));

		String remoteClusterHost = ConfigManager.getValueOrDefault(
				"remoteClusterHost", "");
		clusterHostField.setText(remoteClusterHost);

		clusterPortField.setDocument(new LongRangeDocument(false, 1L, 65534L));
		clusterPortField.setText(ConfigManager.getValueOrDefault(
				"remoteClusterPort", "24999"));

		if (clusterCheckBox != null) {
			clusterCheckBox.setSelected(ClientSettings.getInstance().isCluster());
		}

		// When a USB key is enabled, its user name replaces the stored one.
		userNameField.setText(ConfigManager.getValue("userName"));
		if (ClientSettings.getInstance().isUsbKeyEnabled()) {
			userNameField.setText(UsbKeyManager.getAltInstance().getUserName());
		}
		// The saved password is decrypted only when "savePassword" is set. A missing stored value
		// leaves the field empty.
		if (ConfigManager.getBoolean("savePassword", false)) {
			String encPassword = ConfigManager.getValue("password");
			String password = "";
			if (encPassword != null) {
				password = PasswordEncryptor.getInstance().decrypt(encPassword);
			}
			passwordField.setText(password);
		}
		else {
			passwordField.setText("");
		}
		// Items are rebuilt on each load, so index 0 is auto and index 1 is no compression.
		// JComboBox.setSelectedIndex throws IllegalArgumentException for a stored value outside -1
		// to 1.
		compressionComboBox.removeAllItems();
		compressionComboBox.addItem(Messages.lookup("auto"));
		compressionComboBox.addItem(Messages.lookup("vpn", "noCompression"));
		int compressMode = ConfigManager.getInt("compressData", 0);
		compressionComboBox.setSelectedIndex(compressMode);

		protocolComboBox.removeAllItems();
		protocolComboBox.addItem("UDP");
		// "UDP(AES)" is offered only when the system property enableAES is "true", ignoring case.
		if (System.getProperty("enableAES", "false").equalsIgnoreCase("true")) {
			protocolComboBox.addItem("UDP(AES)");
		}
		protocolComboBox.addItem("TCP");
		protocolComboBox.addItem("TCP(SSL/TLS)");
		// The combo is editable only while selecting, because an editable JComboBox accepts an
		// item that is not in its list. A stored protocol such as "UDP(AES)" is therefore still
		// shown when that entry is absent.
		protocolComboBox.setEditable(true);
		// The protocol defaults to UDP when multiListener is unset.
		String protocol = DelimitedParams.getString(ConfigManager.getValueOrDefault(
				"multiListener", "protocol=UDP,port=0"), "protocol");
		protocolComboBox.setSelectedItem(protocol);
		protocolComboBox.setEditable(false);

	}

	public JTextField getUserNameField() {
		if (userNameField == null) {
			userNameField = new JTextField();
		}
		return userNameField;
	}

	public JPasswordField getPasswordField() {
		if (passwordField == null) {
			passwordField = new JPasswordField();
			passwordField.addKeyListener(new KeyListener() {
				// Both keyPressed and keyTyped call this method, but AWT reports key code
				// VK_UNDEFINED for keyTyped events, so Enter starts a login through keyPressed.
				public void handleKey(KeyEvent evt) {
					int keyCode = evt.getKeyCode();
					if (keyCode == 10) { // ENTER KEY
						startLogin();
					}

				}

				public void keyPressed(KeyEvent evt) {
					handleKey(evt);
				}

				public void keyReleased(KeyEvent evt) {
				}

				public void keyTyped(KeyEvent evt) {
					handleKey(evt);
				}
			});
		}
		return passwordField;
	}

	public JCheckBox getSavePasswordCheckBox() {
		if (savePasswordCheckBox == null) {
			savePasswordCheckBox = new JCheckBox(Messages.lookup("savePassword"));

			savePasswordCheckBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					boolean selected = savePasswordCheckBox.isSelected();
					if (selected) {
					}
				}
			});
		}
		return savePasswordCheckBox;
	}

	public JTextField getHostField() {
		if (hostField == null) {
			hostField = new JTextField();
		}
		return hostField;
	}

	public JTextField getPortField() {
		if (portField == null) {
			portField = new JTextField();
		}
		return portField;
	}

	public JTextField getClusterHostField() {
		if (clusterHostField == null) {
			clusterHostField = new JTextField();
		}
		return clusterHostField;
	}

	public JTextField getClusterPortField() {
		if (clusterPortField == null) {
			clusterPortField = new JTextField();
		}
		return clusterPortField;
	}

	public JTextField getLocalPortField() {
		if (localPortField == null) {
			localPortField = new JTextField();
		}
		return localPortField;
	}

	public JComboBox getCompressionComboBox() {
		if (compressionComboBox == null) {
			compressionComboBox = new JComboBox();
		}
		return compressionComboBox;
	}

	public JComboBox getProtocolComboBox() {
		if (protocolComboBox == null) {
			protocolComboBox = new JComboBox();
			// Only UDP leaves the one-UDP box and the local port field enabled; any other
			// selection disables both. Adding items in loadSettings fires this listener, so both
			// fields must already exist by then.
			protocolComboBox.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String protocol = (String) ( (JComboBox) e.getSource()).
								getSelectedItem();
						if (protocol.equalsIgnoreCase("UDP")) {
							oneUdpCheckBox.setEnabled(true);
							localPortField.setEnabled(true);
						}
						else {
							oneUdpCheckBox.setEnabled(false);
							localPortField.setEnabled(false);
						}
					}
				}
			});
		}
		return protocolComboBox;
	}

}
