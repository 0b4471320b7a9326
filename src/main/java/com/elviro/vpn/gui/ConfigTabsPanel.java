/*
 * Builds the configuration area of the GUI as a tabbed pane, and separately fills a
 * ButtonGridPanel with buttons that open the same settings panels. The constructor calls
 * initLayout, which calls buildTabs and puts the resulting tabbed pane in the centre of a
 * BorderLayout. In both buildTabs and populateToolbar, which entries appear depends on
 * ClientSettings client mode and on boolean settings read through ConfigManager or FeatureFlags.
 * Server mode gets VPN server, L2TP, routing, DDNS and backup entries, and client mode gets proxy,
 * profile and routing entries. Most settings panels are fetched through their own getInstance
 * methods.
 */
package com.elviro.vpn.gui;

import backup.BackupPanel;
import app.cluster.ClusterNode;
import app.node.gui.ClusterMonitorPanel;
import app.profile.ProfilePanel;
import app.tabs.ButtonGridPanel;
import features.FeatureFlags;
import i18n.Messages;
import net.callaria.NatSettingsPanel;
import ports.L2tpSettingsPanel;
import ports.VpnSettingsPanel;
import ui.passwordreminder.PasswordReminderPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ConfigTabsPanel extends JPanel {
	private JTabbedPane 			tabbedPane = null;
	/**
	 * Lazily created shared panel, returned by getInstance.
	 */
	private static ConfigTabsPanel 	instance = null;
	
	public ConfigTabsPanel() {
		super();
		
		initLayout();
	}
	
	/**
	 * The first call creates the panel, and later calls return the same one; there is no locking,
	 * so calls are expected from one thread such as the Swing event thread.
	 */
	public static ConfigTabsPanel getInstance() {
		if (instance == null) {
			instance = new ConfigTabsPanel();
		}
		return instance;
	}

	private JTabbedPane buildTabs() {
		tabbedPane = new JTabbedPane();
		// The general configuration tab is added in both modes and is always the first tab.
		tabbedPane.addTab(Messages.lookup("vpn", "generalConfig"), CommandHistory.getInstance()); 

        if (!ClientSettings.getInstance().isClientMode()) {
			tabbedPane.addTab(Messages.lookup("vpn", "serverSetting"), 
					new JScrollPane(VpnSettingsPanel.getInstance())); 
			tabbedPane.addTab("L2TP/IPsec", L2tpSettingsPanel.getInstance());
			tabbedPane.addTab(Messages.lookup("vpn", "routeSetting"), 
					NatSettingsPanel.getInstance());
			tabbedPane.addTab(Messages.lookup("ddns"),
					Target.getPanel());
			tabbedPane.addTab(Messages.lookup("backup") + "/" + Messages.lookup("restore"),
					BackupPanel.createPanel());
			// These two optional server tabs appear only when their ConfigManager keys are true;
			// both default to false when the key is absent.
			if (ConfigManager.getBoolean("dmPwdReminder", false))
				tabbedPane.addTab("Domain Password Reminder",
						new JScrollPane(PasswordReminderPanel.getInstance()));
			if (ConfigManager.getBoolean("gui_cluster", false)) {
				tabbedPane.addTab(Messages.lookup("cluster", "cluster"),
					ClusterMonitorPanel.getInstance(ClusterNode.getInstance())); 
			}
        }
        else {
			tabbedPane.addTab(Messages.lookup("proxy", "proxyConfiguration"), 
					ProxySettingsPanel.getInstance());
			// In client mode the personal information tab appears unless "showPersonalInfo" is set
			// to false, because the default here is true.
			if (ConfigManager.getBoolean("showPersonalInfo", true)) 
				tabbedPane.addTab(Messages.lookup("vpn", "personalInformation"), 
						ProfilePanel.getInstance());
			tabbedPane.addTab(Messages.lookup("vpn", "routeSetting"), 
					NatSettingsPanel.getInstance());
        }

		return tabbedPane;
	}

	/**
     * Placing all the buttons in the button grid.
     */
	public void populateToolbar(ButtonGridPanel toolbar) {
		// 0) general Config
		toolbar.addButton(
			new JButton(Messages.lookup("vpn", "generalConfig"), 
					ButtonIcons.getIcon("configure")), 
					CommandHistory.getInstance());

		// The server-mode buttons mirror the server tabs above, each using the "configure" icon
		// and creating a new scroll pane where one is needed.
		if (!ClientSettings.getInstance().isClientMode()) {
			// 1-1) vpn server setting
			toolbar.addButton(
				new JButton(Messages.lookup("vpn", "serverSetting"), 
						ButtonIcons.getIcon("configure")), 
						new JScrollPane(VpnSettingsPanel.getInstance()));

			// 1-2) L2tpSettingsPanel
			toolbar.addButton(
				new JButton("L2TP/IPsec", 
						ButtonIcons.getIcon("configure")), 
						new JScrollPane(L2tpSettingsPanel.getInstance()));

			// 2) server mode
			toolbar.addButton(
				new JButton(Messages.lookup("vpn", "routeSetting"), 
						ButtonIcons.getIcon("configure")), 
						NatSettingsPanel.getInstance());

			// 3) DDNS
			toolbar.addButton(
				new JButton(Messages.lookup("ddns"), 
						ButtonIcons.getIcon("configure")), 
						Target.getPanel());

			// 4) backup & restore
			toolbar.addButton(
				new JButton(Messages.lookup("backup") + "/" + Messages.lookup("restore"), 
						ButtonIcons.getIcon("configure")), 
						BackupPanel.createPanel());
			// This button is controlled by the feature flag "dmPwdReminder" through FeatureFlags,
			// not by the ConfigManager key of the same name.
			if (FeatureFlags.getInstance().hasFeature("dmPwdReminder"))
				toolbar.addButton(
					new JButton("Domain Password Reminder", ButtonIcons.getIcon("configure")),
						new JScrollPane(PasswordReminderPanel.getInstance()));
		} else {
			// 1) proxy server setting
			toolbar.addButton(
				new JButton(Messages.lookup("proxy", "proxyConfiguration"), 
						ButtonIcons.getIcon("configure")), 
						ProxySettingsPanel.getInstance());

			// 2) client mode
			if (ConfigManager.getBoolean("showPersonalInfo", false)) {
				// This button is added only when "showPersonalInfo" is true, and the default
				// passed here is false.
				toolbar.addButton(
					new JButton(Messages.lookup("vpn", "personalInformation"), 
							ButtonIcons.getIcon("configure")), 
							ProfilePanel.getInstance());
			}

			toolbar.addButton(
				new JButton(Messages.lookup("vpn", "routeSetting"), 
						ButtonIcons.getIcon("configure")), 
						NatSettingsPanel.getInstance());

		}
	}

	/**
	 * Placing all the gui components into the container.
	 */
	private void initLayout() {
		this.setLayout(new BorderLayout());
		
		// buildTabs also stores the pane it returns in the tabbedPane field.
		add(buildTabs(), BorderLayout.CENTER);
	}
}
