/*
 * Builds the main window content as a lazily created singleton: navigation bar on top, a tabbed
 * pane in the centre and an optional status strip at the bottom. Toolbar buttons and tabs are each
 * built once by lazy getters, and which ones appear depends on client mode, feature flags,
 * ConfigManager switches and the OS. After construction, getInstance registers the panel for VPN
 * status events, which switch the connect and disconnect buttons, and for update messages, which
 * select the last tab. On Windows, building the tabs also writes the product version into the
 * registry.
 */
package com.elviro.vpn.gui;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.nativetool.windows.RegistryException;
import com.elviro.common.nativetool.windows.RegistryOperator;
import com.elviro.common.ui.AboutDialog;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.NavigationPanel;
import com.elviro.update.UpdateListener;
import com.elviro.update.UpdateNotifier;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.gui.usb.UsbKeyManagerPanel;
import com.elviro.vpn.gui.usb.UsbKeySettingPanel;

import app.access.AccessListManager;
import app.accounts.UserTableModel;
import app.chat2.ChatWindow;
import events.EventBase;
import events.StatusListener;
import features.FeatureFlags;
import app.logging.LogConfig;
import app.proxy.ProxyTableView;
import app.translation.TranslationPanel;
import i18n.Messages;
import statusbar.CompressionIndicator;
import statusbar.LifeProgressPanel;
import statusbar.SpeedIndicator;
import vpn.license.LicensePanel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * Main Status Panel
 */

public class MainPanel extends JPanel implements StatusListener, UpdateListener {
	
	private static Logger log = LogConfig.getLogger(MainPanel.class);
	
    private JToolBar toolBar = null;
    private javax.swing.JMenuBar menuBar = null;
    private JButton disconnectButton = null;
	private JButton connectButton = null;
	private JButton iconfyButton = null;
	private JButton translateButton = null;
	private JButton exitButton = null;
	private JButton aboutButton = null;
	private JButton usbButton = null;
	
    private JTabbedPane tabbedPane;


    private static MainPanel instance = null;
    
    /**
     * The constructor, and so init and every lazy getter it calls, runs before the panel is
     * registered with either dispatcher, so the tabbed pane and buttons already exist when the
     * first event or message arrives.
     */
    public static MainPanel getInstance() {
        if (null == instance) {
            instance = new MainPanel();
            EventDispatcher.getInstance().addListener(instance);
            // Fetches VpnEventHandler's instance only once the panel exists; the result is not
            // kept.
            VpnEventHandler.getInstance();
            UpdateNotifier.getInstance().addListener(instance);
        }

        return instance;
    }

	/**
	 * This is the default constructor
	 */
	private MainPanel() {
		super();
		init();
	}

    /**
     * Called once from the private constructor, so the widgets added here, including the
     * monitoring speed indicator, are created only once per process.
     */
    private void init() {
        this.setLayout(new BorderLayout());
        this.setSize(300, 200);
        // Its return value is unused; the call places the buttons on the navigation panel's shared
        // left toolbar as a side effect.
        getToolBar();
        if (OsDetector.isMac()) {
            this.add(NavigationPanel.getInstance(), BorderLayout.NORTH);
        } else {
   
            this.add(NavigationPanel.getInstance(), BorderLayout.NORTH);
        }

        this.add(getTabbedPane(), BorderLayout.CENTER);
        
        // Each "gui_*" switch read in this class defaults to true, so a section is hidden only
        // when its key is explicitly false.
        if (ConfigManager.getBoolean("gui_bottom_status", true)) {
            this.add(StatusPanel.getInstance(), BorderLayout.SOUTH);
        }
        
        NavigationPanel.getInstance().getCenterPanel().add(CompressionIndicator.getInstance());
        
        SpeedIndicator speedIndi = new SpeedIndicator();
        speedIndi.startMonitoring();
        NavigationPanel.getInstance().getCenterPanel().add(speedIndi);
        
        // The lifetime bar shows only in client mode, the same mode in which the connect and
        // disconnect buttons go on the toolbar.
        if (ClientSettings.getInstance().isClientMode())
        NavigationPanel.getInstance().getCenterPanel().add(LifeProgressPanel.getInstance());
    }
	/**
	 * This method initializes tabbedPane
	 * 
	 * @return javax.swing.JTabbedPane
	 */
	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.addTab(Messages.lookup("status"), ButtonIcons
					.getIcon("userStatus"), velnetra.MainPanel.getInstance());
			
			if (!ClientSettings.getInstance().isClientMode()) {
			tabbedPane.addTab(Messages.lookup("vpn", "userManagement"), ButtonIcons
					.getIcon("userManagement"), UserTableModel.getInstance());
			
			if (FeatureFlags.getInstance().hasFeature("proxyCenter")) {
				tabbedPane.addTab(Messages.lookup("proxy", "proxyCenter"), ButtonIcons
					.getIcon("proxy"), ProxyTableView.getInstance());
			}
			
			
			
			tabbedPane.addTab(Messages.lookup("license"), ButtonIcons
	        .getIcon("license"), LicensePanel.getInstance());
			
			}
			

			if (ConfigManager.getBoolean("gui_configuration", true)) {
			tabbedPane.addTab(Messages.lookup("config"), ButtonIcons
					.getIcon("configure"), ConfigTabsPanel
					.getInstance());
			}
			if (ConfigManager.getBoolean("gui_chat_room", true)) {
			tabbedPane.addTab(Messages.lookup("vpn", "vpnChatRoom"), ButtonIcons
					.getIcon("chat"), ChatWindow.windowFor("*"));
			}
			
			if (ConfigManager.getBoolean("gui_accesscontrol", true)) {
			tabbedPane.addTab(Messages.lookup("vpn", "accessControl"), ButtonIcons
					.getIcon("accesscontrol"), AccessListManager.getInstance());
			}
			
			if (ConfigManager.getBoolean("gui_log", true)) {
				tabbedPane.addTab(Messages.lookup("log"), ButtonIcons
						.getIcon("diagnostication"), DebugPanel.getInstance());
			}
			
			// Runs only on the first call, while the pane is built; a RegistryException is logged
			// and the tabs are still returned.
			if (OsDetector.isWindows()) {
				String appKeyValue = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\VPN-X";
				try {
					RegistryOperator operator = new RegistryOperator(appKeyValue, true);
					operator.save("DisplayVersion", Messages.lookup(
							"about", "versionNumber"));
					operator.save("DisplayName", Messages.lookup(
							"about", "productName") + " " + Messages.lookup(
							"about", "versionNumber"));
					// Skipped when a save throws, since close is inside the same try.
					operator.close();					
					
				} catch (RegistryException e) {
					log.error("Update register version error!" + e
							.getLocalizedMessage());
				}
			}
			
		}
		
		return tabbedPane;
	}

	public void selectLastTab() {
		// Goes through getTabbedPane so the field is built before it is read; the status tab is
		// always added, so the zero fallback never fires.
		this.getTabbedPane().setSelectedIndex((tabbedPane.getTabCount() > 0) ? (tabbedPane.getTabCount() - 1) : 0);
	}
	/**
	 * This method initializes menuBar
	 * 
	 * @return javax.swing.JMenuBar
	 */
	private javax.swing.JMenuBar getMenuBar() {
		if (menuBar == null) {
			menuBar = new javax.swing.JMenuBar();
			javax.swing.JMenu m = new javax.swing.JMenu("test");
			m.add(new javax.swing.JMenuItem("test item"));
			menuBar.add(m);
		}

		return menuBar;
	}

	/**
	 * This method initializes toolBar
	 * 
	 * @return javax.swing.JToolBar
	 */
	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = NavigationPanel.getInstance().getLeftToolBar();
			if (ClientSettings.getInstance().isClientMode()) {
				toolBar.add(getConnectButton());
				toolBar.add(getDisconnectButton());
			}
			
			// The iconify button, which hides the main frame, appears on any Windows or when the
			// Java version string starts with "1.6".
			if (OsDetector.isAnyWindows() || OsDetector.getJavaVersion().startsWith("1.6")) {
				toolBar.add(getIconfyButton());
			}
			
			if (ConfigManager.getBoolean("showUSB", false)) {
				toolBar.add(getUsbButton());
			}

			// Exit is left off the toolbar when disableExit is true, and the click handler checks
			// the flag again.
			if (!ConfigManager.getBoolean("disableExit", false)) {
				toolBar.add(getExitButton());
			}
			toolBar.add(getTranslateButton());
			toolBar.add(getAboutButton());
			// disabled by default
			this.getDisconnectButton().setEnabled(
					false);
		}
		return toolBar;
	}

	/**
	 * This method initializes disconnectButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getDisconnectButton() {
		if (disconnectButton == null) {
			disconnectButton = new JButton();
			disconnectButton.setIcon(ButtonIcons
					.getIcon("disconnect"));
			disconnectButton.setToolTipText(Messages.lookup("vpn", "disconnectVPN"));
			// Stops the VPN, then swaps the buttons at once instead of waiting for a status event.
			disconnectButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							// Stop target VPN client
							VpnController.getInstance().stopVpnInternal(true);
							getDisconnectButton().setEnabled(false);
							getConnectButton().setEnabled(true);
						}
					});
		}
		return disconnectButton;
	}
	
	private JButton getIconfyButton() {
		if (iconfyButton == null) {
			iconfyButton = new JButton();
			iconfyButton.setIcon(ButtonIcons
					.getIcon("iconfy"));
			iconfyButton
					.setToolTipText(Messages.lookup("vpn", "trayiconfy"));
			iconfyButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							VpnMainFrame.instance.setVisible(false);
						}
					});
		}
		return iconfyButton;
	}
		
	public JButton getTranslateButton() {
		if (translateButton == null) {
			translateButton = new JButton();
			translateButton.setIcon(ButtonIcons
					.getIcon("locale"));
			translateButton.setToolTipText("Translate");
			translateButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							BaseDialog _dialog = new BaseDialog(new TranslationPanel());
							_dialog.pack();
							_dialog.setVisible(true);
						}
					});
		}
		return translateButton;
	}

	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton();
			exitButton.setIcon(ButtonIcons
					.getIcon("exit"));
			exitButton.setToolTipText(Messages
					.lookup("exit"));
			exitButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							// Reads the setting at click time, so a value changed after the
							// toolbar was built still stops the exit.
							if (!ConfigManager.getBoolean("disableExit", false)) {
								VpnMainFrame.exit();
							}
						}

					});
		}
		return exitButton;
	}

	private JButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JButton();
			connectButton.setIcon(ButtonIcons
					.getIcon("connect"));
			connectButton.setToolTipText(Messages
					.lookup("vpn", "connectVPN"));
			// Only opens the login dialog owned by the main frame; the buttons change later,
			// through onVpnEvent.
			connectButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							LoginDialog d = LoginDialog.getInstance((Frame) (VpnMainFrame.getInstance()));
							d.setVisible(true);
						}

					});
		}
		return connectButton;
	}
	
	private JButton getUsbButton() {
		if (usbButton == null) {
			usbButton = new JButton();
			usbButton.setIcon(ButtonIcons
					.getIcon("usb"));
			usbButton.setToolTipText(Messages.lookup("usb", "usbKeySetting"));
			usbButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							
							// Client mode opens the key settings dialog, otherwise the key manager
							// dialog.
							if (ClientSettings.getInstance().isClientMode()) {
								UsbKeySettingPanel
										.getInstance().showDialog();
							} else {
								UsbKeyManagerPanel
								.getInstance().showKeyDialog();
							}
						}

					});
		}
		return usbButton;
	}
	private JButton getAboutButton() {
		if (aboutButton == null) {
			aboutButton = new JButton();
			aboutButton.setIcon(ButtonIcons
					.getIcon("about"));
			aboutButton.setToolTipText(Messages.lookup("about"));
			aboutButton
					.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent e) {
							AboutDialog ad = AboutDialog
									.getInstance(
											VpnMainFrame
													.getInstance(), ButtonIcons
													.getIcon("logo_128"));
							// Centred before it is shown, so the dialog appears in its final
							// position.
							CommonUtils
									.centerWindow(ad);
							ad.setVisible(true);
						}
					});
		}
		return aboutButton;
	}
	
	/**
	 * Handles only type 1 events. Subtypes 0, 1, 8, 9 and 10 enable disconnect and disable connect
	 * when status is 1 or -999, and do the reverse for any other status; subtype 6 always enables
	 * connect. For example, subtype 8 with status 1 leaves connect disabled, while subtype 8 with
	 * status 0 enables it. The getters create missing buttons, so the calls also work in server
	 * mode, where neither button is shown.
	 */
	public void onVpnEvent(EventBase event) {
		if (event.getType() != 1) {
			return;
		}
		
		if (event.getSubtype() == 0 
				|| event.getSubtype() == 8
				|| event.getSubtype() == 9
				|| event.getSubtype() == 10
				|| event.getSubtype() == 1) {
			if (event.getStatus() == 1 
					|| event.getStatus() == -999
					) {
				// Disable CONNECT BUTTON
				this.getDisconnectButton().setEnabled(
						true);
				this.getConnectButton().setEnabled(
						false);
			} else {
				// ENABLE CONNECT BUTTON
				this.getDisconnectButton().setEnabled(
						false);
				this.getConnectButton().setEnabled(
						true);		
			}
			
		}
		
		// Checked separately from the group above; subtype 6 does not depend on status.
		if (event.getSubtype() == 6) {
			// ENABLE CONNECT BUTTON
			this.getDisconnectButton().setEnabled(
					false);
			this.getConnectButton().setEnabled(
					true);	
		}
	}

	public void onMessage(String message) {
		if (ConfigManager.getBoolean("enableUpdateNotification", true)) {
			// Reads the field directly; it is never null here, because the constructor built it
			// before the panel was registered for update messages.
			this.tabbedPane.setSelectedIndex(
					(tabbedPane.getTabCount() > 0) ? (tabbedPane.getTabCount() - 1) : 0);
		}
	}

}
