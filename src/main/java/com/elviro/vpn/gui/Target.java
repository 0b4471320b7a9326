/*
 * Edits the DDNS settings in one panel with a single Apply button, built once. The constructor
 * lays out the rows, getInstance loads the stored values with initData, and onOk writes them back
 * and sets DdnsUpdater's first-run flag. handleError refreshes the shown public IP, which is the
 * local peer's remote host, and makes the updater run at once.
 */
package com.elviro.vpn.gui;

import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.DdnsUpdater;
import com.elviro.vpn.common.type.PeerInfo;

import i18n.Messages;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The DDNS tab: edits the ddns* settings that DdnsUpdater reads and shows the server's public IP.
 * When the public IP changes (event 19) the DDNS name is updated at once.
 */
public class Target extends OkCancelPanel {
	private static Target instance = null;

	private JCheckBox enableBox = new JCheckBox();
	private JTextField providerField = new JTextField();
	private JTextField hostnameField = new JTextField();
	private JTextField userNameField = new JTextField();
	private JPasswordField passwordField = new JPasswordField();
	private JTextField intervalField = new JTextField();
	private JLabel publicIpLabel = new JLabel();

	public static Target getInstance() {
		if (instance == null) {
			instance = new Target();
			instance.initData();
		}
		return instance;
	}

	/**
	 * Returns the same single instance, typed as a plain panel for callers that only need to place
	 * it.
	 */
	public static JPanel getPanel() {
		return getInstance();
	}

	private Target() {
		buildPanel();
		okButton.setText(Messages.lookup("apply"));
		cancelButton.setVisible(false);
	}

	@Override
	public void buildPanel() {
		buttonPosition = "North";
		super.buildPanel();
		addRow(Messages.lookup("vpn", "ddnsEnable"), enableBox);
		addRow(Messages.lookup("vpn", "ddnsProvider"), providerField);
		addRow(Messages.lookup("vpn", "ddnsHostname"), hostnameField);
		addRow(Messages.lookup("userName"), userNameField);
		addRow(Messages.lookup("password"), passwordField);
		// The interval field's document is given the bounds 1 and 10080.
		intervalField.setDocument(new LongRangeDocument(false, 1L, 10080L));
		addRow(Messages.lookup("vpn", "ddnsUpdateInterval"), intervalField);
		addRow(Messages.lookup("vpn", "publicIP"), publicIpLabel);
	}

	@Override
	public void initData() {
		enableBox.setSelected(ConfigManager.getBoolean("ddnsEnable", false));
		providerField.setText(ConfigManager.getValueOrDefault("ddnsProvider", ""));
		hostnameField.setText(ConfigManager.getValueOrDefault("ddnsHostname", ""));
		userNameField.setText(ConfigManager.getValueOrDefault("ddnsUsername", ""));
		// The password is read and written through the encrypted-value calls, under the key
		// "ddnspassword".
		passwordField.setText(ConfigManager.getEncryptedValue("ddnspassword", ""));
		// A missing interval shows as 10.
		intervalField.setText(ConfigManager.getInt("ddnsUpdateInterval", 10) + "");
		showPublicIp();
	}

	private void showPublicIp() {
		String publicIp = PeerInfo.getLocalInfo().getRemoteHost();
		// While no public IP is known, the label stays blank rather than showing "null".
		publicIpLabel.setText(publicIp == null ? "" : publicIp);
	}

	/**
	 * The settings count from the updater's next run, which updates the name at once.
	 */
	@Override
	protected void onOk() {
		ConfigManager.setBoolean("ddnsEnable", enableBox.isSelected());
		// An empty provider leaves the updater's default.
		if (providerField.getText().trim().length() == 0)
			ConfigManager.removeValue("ddnsProvider");
		else
			ConfigManager.setValue("ddnsProvider", providerField.getText().trim());
		ConfigManager.setValue("ddnsHostname", hostnameField.getText().trim());
		ConfigManager.setValue("ddnsUsername", userNameField.getText().trim());
		// getPassword returns a char array, and String.valueOf turns it into the text that is
		// stored.
		ConfigManager.setEncryptedValue("ddnspassword", String.valueOf(passwordField.getPassword()));
		// The field is stored as typed after trimming, so an empty field writes an empty value.
		ConfigManager.setValue("ddnsUpdateInterval", intervalField.getText().trim());
		DdnsUpdater.getInstance().setFirstRun(true);
	}

	/**
	 * The public IP has changed: the DDNS name must follow it now.
	 */
	public void handleError() {
		showPublicIp();
		// The flag is set first so that the updateDdns call which follows treats this as a first
		// run.
		DdnsUpdater.getInstance().setFirstRun(true);
		DdnsUpdater.getInstance().updateDdns();
	}
}
