/*
 * Shows the general settings in one panel with a single Apply button, built once. The constructor
 * lays out the rows, getInstance then loads the stored values into them with initData, and onOk
 * writes them back through ConfigManager. The auto login row is only added in client mode, and
 * onOk writes that key only in client mode too, so the server never stores it.
 */
package com.elviro.vpn.gui;

import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;

import i18n.Messages;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * The general settings of the program (the first configuration tab): start, close and exit, and
 * which parts the main window shows. Apply stores them; the view style counts from the next
 * start.
 */
public class CommandHistory extends OkCancelPanel {
	private static CommandHistory instance = null;

	private JCheckBox autoLoginBox = new JCheckBox();
	private JCheckBox exitWithoutConfirmBox = new JCheckBox();
	private JComboBox closeActionBox = new JComboBox();
	private JCheckBox showUsbBox = new JCheckBox();
	private JCheckBox outlookStyleBox = new JCheckBox();
	private JCheckBox updateNotificationBox = new JCheckBox();

	/**
	 * initData runs after the constructor, so the rows exist before they are filled.
	 */
	public static CommandHistory getInstance() {
		if (instance == null) {
			instance = new CommandHistory();
			instance.initData();
		}
		return instance;
	}

	/**
	 * The inherited cancel button is hidden and OK is relabelled, which leaves Apply as the
	 * panel's only action.
	 */
	private CommandHistory() {
		buildPanel();
		okButton.setText(Messages.lookup("apply"));
		cancelButton.setVisible(false);
	}

	@Override
	public void buildPanel() {
		buttonPosition = "North";
		super.buildPanel();
		// The auto login concerns the client's login dialog only.
		if (ClientSettings.getInstance().isClientMode()) {
			addRow(Messages.lookup("vpn", "autoLogin"), autoLoginBox);
		}
		addRow(Messages.lookup("vpn", "exitWithoutConfirm"), exitWithoutConfirmBox);
		// Index + 1 is the closeAction value: -1 asks, 0 hides to the tray, 1 exits.
		closeActionBox.addItem(Messages.lookup("vpn", "askEveryTime"));
		closeActionBox.addItem(Messages.lookup("minimizeToTrayIcon"));
		closeActionBox.addItem(Messages.lookup("exit"));
		addRow(Messages.lookup("vpn", "closeAction"), closeActionBox);
		addRow(Messages.lookup("vpn", "showUSB"), showUsbBox);
		addRow(Messages.lookup("vpn", "useOutlookStyle"), outlookStyleBox);
		addRow(Messages.lookup("vpn", "enableUpdateNotification"), updateNotificationBox);
	}

	@Override
	public void initData() {
		autoLoginBox.setSelected(ConfigManager.getBoolean("autoLogin", false));
		exitWithoutConfirmBox.setSelected(ConfigManager.getBoolean("exitWithoutConfirm", false));
		int closeAction = ConfigManager.getInt("closeAction", -1);
		// Maps the stored value to a box index: -1 gives 0, 0 gives 1 and 1 gives 2, while any
		// value below 0 or above 1 falls back to index 0, the ask choice.
		closeActionBox.setSelectedIndex(closeAction < 0 || closeAction > 1 ? 0 : closeAction + 1);
		showUsbBox.setSelected(ConfigManager.getBoolean("showUSB", false));
		outlookStyleBox.setSelected(ConfigManager.getBoolean("useOutlookStyle", false));
		// Update notifications default to on, unlike the other boxes.
		updateNotificationBox.setSelected(ConfigManager.getBoolean("enableUpdateNotification", true));
	}

	@Override
	protected void onOk() {
		if (ClientSettings.getInstance().isClientMode()) {
			ConfigManager.setBoolean("autoLogin", autoLoginBox.isSelected());
		}
		ConfigManager.setBoolean("exitWithoutConfirm", exitWithoutConfirmBox.isSelected());
		// The inverse of the mapping in initData: index 2 is stored as "1" and index 0 as "-1".
		ConfigManager.setValue("closeAction", (closeActionBox.getSelectedIndex() - 1) + "");
		ConfigManager.setBoolean("showUSB", showUsbBox.isSelected());
		ConfigManager.setBoolean("useOutlookStyle", outlookStyleBox.isSelected());
		ConfigManager.setBoolean("enableUpdateNotification", updateNotificationBox.isSelected());
	}
}
