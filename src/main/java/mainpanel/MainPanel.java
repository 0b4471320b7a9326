/*
 * Builds the main Swing panel of a VPN client GUI, with a navigation bar and toolbar on top, a
 * two-tab section panel of button grids in the centre, and the shared status panel at the bottom.
 * A single panel is created through getInstance, which also registers it for VPN events and update
 * messages. Buttons and the section panel are built lazily by getters and cached in fields. Client
 * mode decides which buttons appear, and VPN events arriving through onVpnEvent keep the connect
 * and disconnect buttons in opposite enabled states.
 */
package mainpanel;

import app.tabs.ButtonGridPanel;
import app.tabs.OutlookPanel;

import app.translation.TranslationPanel;

import app.access.AccessListManager;

import app.chat2.ChatWindow;

import com.elviro.common.OsDetector;
import com.elviro.common.CommonUtils;
import com.elviro.common.nativetool.windows.RegistryOperator;
import com.elviro.common.nativetool.windows.RegistryException;
import com.elviro.common.ui.AboutDialog;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.NavigationPanel;
import com.elviro.update.UpdateListener;
import com.elviro.update.UpdateNotifier;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.gui.DebugPanel;
import com.elviro.vpn.gui.LoginDialog;
import com.elviro.vpn.gui.StatusPanel;
import com.elviro.vpn.gui.VpnEventHandler;
import com.elviro.vpn.gui.ButtonIcons;
import com.elviro.vpn.gui.ConfigTabsPanel;
import com.elviro.vpn.gui.VpnMainFrame;
import com.elviro.vpn.gui.usb.UsbKeyManagerPanel;
import com.elviro.vpn.gui.usb.UsbKeySettingPanel;

import events.EventBase;
import events.StatusListener;

import features.FeatureFlags;

import i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import vpn.license.LicensePanel;

import app.logging.LogConfig;

import app.proxy.ProxyTableView;

import statusbar.CompressionIndicator;
import statusbar.LifeProgressPanel;
import statusbar.SpeedIndicator;

import app.accounts.UserTableModel;

import org.apache.log4j.Logger;

public class MainPanel extends JPanel implements StatusListener, UpdateListener {
	/**
	 * Used only to log a failed registry write while the section panel is built.
	 */
	private static Logger logger = LogConfig.getLogger(MainPanel.class);
	
	private JToolBar toolBar = null;
	private JMenuBar menuBar = null;

	private JButton disconnectButton = null;
	private JButton connectButton = null;
	private JButton trayButton = null;
	private JButton localeButton = null;
	private JButton exitButton = null;
	private JButton aboutButton = null;
	private JButton usbButton = null;
	private OutlookPanel sectionPanel;
	/**
	 * Set on the first getInstance call and returned unchanged afterwards.
	 */
	private static MainPanel instance = null;

	/**
	 * The first call constructs the panel, which builds the whole layout, then subscribes it to
	 * EventDispatcher so onVpnEvent receives events. It also obtains the VpnEventHandler singleton
	 * and subscribes to UpdateNotifier for onMessage. Later calls skip all of this, so listeners
	 * are registered once.
	 */
	public static MainPanel getInstance() {
		if (instance == null) {
			instance = new MainPanel();
			EventDispatcher.getInstance().addListener(instance);
			VpnEventHandler.getInstance();
			UpdateNotifier.getInstance().addListener(instance);
		}
		return instance;
	}
	

	private MainPanel() {
		super();
		initLayout();
	}
	
	/**
	 * getToolBar runs before anything is added, so the NavigationPanel's shared left toolbar
	 * already holds its buttons when that panel is placed in the north region.
	 */
	private void initLayout() {
		setLayout(new BorderLayout());
		setSize(300, 200);
		// The return value is not needed; the call fills the navigation panel's toolbar as a side
		// effect.
		getToolBar();
		if (OsDetector.isMac()) {
			add(NavigationPanel.getInstance(), BorderLayout.NORTH);
		} else {
			add(NavigationPanel.getInstance(), BorderLayout.NORTH);
		}
		add(getSectionPanel(), BorderLayout.CENTER);
		add(StatusPanel.getInstance(), BorderLayout.SOUTH);
		NavigationPanel.getInstance().getCenterPanel().add(
				CompressionIndicator.getInstance());
		// Each SpeedIndicator starts monitoring before it is shown, unlike the shared
		// CompressionIndicator singleton.
		SpeedIndicator si = new SpeedIndicator();
		si.startMonitoring();
		NavigationPanel.getInstance().getCenterPanel().add(si);

		// The life progress panel appears only in client mode.
		if (ClientSettings.getInstance().isClientMode()) {
			NavigationPanel.getInstance().getCenterPanel()
					.add(LifeProgressPanel.getInstance());
		}

	}

	/**
	 * Built on the first call and cached, so the grids, tabs and registry write happen once. The
	 * information tab comes first and the configuration tab second. Each button is handed to a
	 * grid together with the component it is tied to.
	 */
	private OutlookPanel getSectionPanel() {
		if (sectionPanel == null) {
			sectionPanel = new OutlookPanel();

			ButtonGridPanel panel = new ButtonGridPanel();
			// for information
			panel
					.addButton(new JButton(Messages.lookup("status"),
							ButtonIcons.getIcon("userStatus")), velnetra.MainPanel
							.getInstance());
			// The proxy button needs both server mode (not client mode) and the proxyCenter
			// feature flag.
			if (!ClientSettings.getInstance().isClientMode()
					&& FeatureFlags.getInstance().hasFeature("proxyCenter")) {
				panel
						.addButton(new JButton(Messages.lookup("proxy",
								"proxyCenter"), ButtonIcons.getIcon("proxy")),
								ProxyTableView.getInstance());
			}

			// These configuration keys default to true, so a missing key still shows the button.
			if (ConfigManager.getBoolean("gui_chat_room", true)) {
				panel
				.addButton(new JButton(Messages.lookup("vpn", "vpnChatRoom"), ButtonIcons
						.getIcon("chat")), ChatWindow.windowFor("*"));
			}
			if (ConfigManager.getBoolean("gui_log", true)) {
				panel
						.addButton(new JButton(Messages.lookup("log"), ButtonIcons
								.getIcon("diagnostication")), DebugPanel.getInstance());
			}
			sectionPanel.addTab(Messages.lookup("information"), ButtonIcons
					.getIcon("worldInfo32"), panel);

			// for configration
			ButtonGridPanel configPanel = new ButtonGridPanel();
			// ConfigTabsPanel adds its own buttons straight into the configuration grid.
			if (ConfigManager.getBoolean("gui_configuration", true)) {
				ConfigTabsPanel.getInstance().populateToolbar(configPanel);
			}

			if (ConfigManager.getBoolean("gui_accesscontrol", true)) {
				configPanel
						.addButton(new JButton(Messages.lookup("vpn",
								"accessControl"), ButtonIcons
								.getIcon("accesscontrol")), AccessListManager
								.getInstance());
			}
			
			// User management and license buttons are added only outside client mode.
			if (!ClientSettings.getInstance().isClientMode()) {
				configPanel.addButton(new JButton(Messages.lookup("vpn",
								"userManagement"), ButtonIcons
								.getIcon("userManagement")), UserTableModel
								.getInstance());
				configPanel.addButton(new JButton(Messages.lookup("license"),
						ButtonIcons.getIcon("license")), LicensePanel
						.getInstance());
			}
			

			sectionPanel.addTab(Messages.lookup("config"), ButtonIcons
					.getIcon("config32"), configPanel);

			// The initial content is the same velnetra MainPanel singleton that the status button
			// is tied to.
			sectionPanel.setContent(velnetra.MainPanel.getInstance());


			// On Windows, this writes DisplayVersion and DisplayName under the given registry key.
			// For example, productName "X" and versionNumber "2.1" give DisplayName "X 2.1". A
			// RegistryException is logged and the panel is still returned.
			if (OsDetector.isWindows()) {
				String key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\VPN-X";
				try {
					RegistryOperator reo = new RegistryOperator(key, true);
					reo.save("DisplayVersion", Messages.lookup("about", "versionNumber"));
					reo.save("DisplayName",
							Messages.lookup("about", "productName")
									+ " "
									+ Messages.lookup("about", "versionNumber"));
					reo.close();
				} catch (RegistryException ex) {
					logger.error(
							"Update register version error!"
									+ ex.getLocalizedMessage());
				}
			}

			
		}
		return sectionPanel;
	}
	
	public void refresh(){
	
	}
	
	/**
	 * Lazily builds a menu bar holding one "test" menu with a single item.
	 */
	private JMenuBar getMenuBar() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			JMenu test = new JMenu("test");
			test.add(new JMenuItem("test item"));
			menuBar.add(test);
		}
		return menuBar;
	}

	/**
	 * Reuses the navigation panel's left toolbar instead of creating one. The order of the adds
	 * sets the button order: connect and disconnect in client mode, then tray, USB, exit, locale
	 * and about. The disconnect button is created and disabled even when it is not added, so event
	 * handling can still toggle it.
	 */
	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = NavigationPanel.getInstance().getLeftToolBar();
			if (ClientSettings.getInstance().isClientMode()) {
				toolBar.add(getConnectButton());
				toolBar.add(getDisconnectButton());
			}

			// The tray button shows on any Windows system, or wherever the Java version string
			// starts with "1.6".
			if (OsDetector.isAnyWindows()||OsDetector.getJavaVersion().startsWith("1.6")) {
				toolBar.add(getTrayButton());
			}
			toolBar.add(getUsbButton());
			toolBar.add(getExitButton());
			toolBar.add(getLocaleButton());
			toolBar.add(getAboutButton());

			getDisconnectButton().setEnabled(false);
		}
		return toolBar;
	}

	private JButton getDisconnectButton() {
		if (disconnectButton == null) {
			disconnectButton = new JButton();
			disconnectButton.setIcon(ButtonIcons.getIcon("disconnect"));
			disconnectButton.setToolTipText(Messages.lookup("vpn",
					"disconnectVPN"));
			// Stops the VPN, then flips the two buttons at once instead of waiting for a VPN
			// event.
			disconnectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					VpnController.getInstance().stopVpnInternal(true);
					getDisconnectButton().setEnabled(false);
					getConnectButton().setEnabled(true);
				}
			});
		}
		return disconnectButton;
	}

	private JButton getTrayButton() {
		if (trayButton == null) {
			trayButton = new JButton();
			trayButton.setIcon(ButtonIcons.getIcon("iconfy"));
			trayButton.setToolTipText(Messages.lookup("vpn", "trayiconfy"));
			trayButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Hides the main frame through its static instance field; the frame is not
					// disposed.
					VpnMainFrame.instance.setVisible(false);
				}
			});
		}
		return trayButton;
	}

	/**
	 * Each click opens a new dialog with a new TranslationPanel. The tooltip is fixed text and is
	 * not looked up through Messages.
	 */
	public JButton getLocaleButton() {
		if (localeButton == null) {
			localeButton = new JButton();
			localeButton.setIcon(ButtonIcons.getIcon("locale"));
			localeButton.setToolTipText("Translate");
			localeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BaseDialog dialog = new BaseDialog(new TranslationPanel());
					dialog.pack();
					dialog.setVisible(true);
				}
			});
		}
		return localeButton;
	}

	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton();
			exitButton.setIcon(ButtonIcons.getIcon("exit"));
			exitButton.setToolTipText(Messages.lookup("exit"));
			exitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					VpnMainFrame.exit();
				}
			});
		}
		return exitButton;
	}

	private JButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JButton();
			connectButton.setIcon(ButtonIcons.getIcon("connect"));
			connectButton.setToolTipText(Messages.lookup("vpn", "connectVPN"));
			connectButton.addActionListener(new ActionListener() {
				// Only opens the login dialog, owned by the main frame; the buttons change state
				// later through onVpnEvent.
				public void actionPerformed(ActionEvent e) {
					LoginDialog.getInstance(
							(Frame) VpnMainFrame.getInstance())
							.setVisible(true);
				}
			});
		}
		return connectButton;
	}

	private JButton getUsbButton() {
		if (usbButton == null) {
			usbButton = new JButton();
			usbButton.setIcon(ButtonIcons.getIcon("usb"));
			usbButton.setToolTipText(Messages.lookup("usb", "usbKeySetting"));
			// Client mode is checked on each click, not when the button is created.
			usbButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (ClientSettings.getInstance().isClientMode()) {
						UsbKeySettingPanel.getInstance().showDialog();
					} else {
						UsbKeyManagerPanel.getInstance().showKeyDialog();
					}
				}
			});
		}
		return usbButton;
	}

	private JButton getAboutButton() {
		if (aboutButton == null) {
			aboutButton = new JButton();
			aboutButton.setIcon(ButtonIcons.getIcon("about"));
			aboutButton.setToolTipText(Messages.lookup("about"));
			aboutButton.addActionListener(new ActionListener() {
				// The about dialog is obtained with the main frame and logo icon and centred again
				// on every click.
				public void actionPerformed(ActionEvent e) {
					AboutDialog aboutDialog = AboutDialog.getInstance(
							VpnMainFrame.getInstance(), ButtonIcons
									.getIcon("logo_128"));
					CommonUtils.centerWindow(aboutDialog);
					aboutDialog.setVisible(true);
				}
			});
		}
		return aboutButton;
	}

	/**
	 * The listed subtypes set the buttons from the status. For example, type 1, subtype 8, status
	 * 1 enables disconnect and disables connect, while status 0 does the reverse. Subtype 6 always
	 * enables connect, whatever the status. Any other type or subtype leaves both buttons
	 * unchanged.
	 */
	@Override
	public void onVpnEvent(EventBase arg) {

		// only events of type 1 change the connect/disconnect buttons
		if (arg.getType() == 1) {
			if (arg.getSubtype() == 0
					|| arg.getSubtype() == 8
					|| arg.getSubtype() == 9
					|| arg.getSubtype() == 10
					|| arg.getSubtype() == 1) {
				// Status 1 and -999 are the two values that leave the VPN treated as connected.
				if ((arg.getStatus() != 1)
						&& (arg.getStatus() != -999)) {
					getDisconnectButton().setEnabled(false);
					getConnectButton().setEnabled(true);
				} else {
					getDisconnectButton().setEnabled(true);
					getConnectButton().setEnabled(false);
				}
			}

			if (arg.getSubtype() == 6) {
				getDisconnectButton().setEnabled(false);
				getConnectButton().setEnabled(true);
			}
		}

	}

	/**
	 * Called by UpdateNotifier, with which getInstance registers this panel.
	 */
	@Override
	public void onMessage(String msg) {
		if (ConfigManager.getBoolean("enableUpdateNotification", true)){
		}
	}

}
