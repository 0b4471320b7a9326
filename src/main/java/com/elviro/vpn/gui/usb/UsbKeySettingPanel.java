/*
 * A Swing panel for the client's own USB key settings: a checkbox that turns key use on, a PID
 * limited to 8 characters and a user PIN limited to 16. initData loads the three values from
 * ConfigManager, with the PIN read as an encrypted value. Apply (onOk) saves them, disconnects and
 * reconnects the key, and exits the application with code -1 if the connect throws. showDialog
 * shows the panel modally and, after it closes, applies the stored settings again without a
 * message when ClientSettings reports the key enabled; validateInput reopens the dialog when the
 * lengths are wrong.
 */
package com.elviro.vpn.gui.usb;

import app.dradevio.UsbKeyManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.DocumentUtils;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.gui.VpnMainFrame;

import i18n.Messages;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UsbKeySettingPanel extends OkCancelPanel {

    private static UsbKeySettingPanel instance = null;
    private JCheckBox useUsbKeyBox = null;
    private JTextField pidField = null;
    private JTextField userPinField = null;
    /**
     * Turned off by showDialog for one silent apply, and set back to true at the end of every
     * onOk.
     */
    private boolean showConfiguredMessage = true;

    /**
     * The first call builds the panel and loads its data; later calls return the same panel, and
     * showDialog reloads the values on each show.
     */
    public static UsbKeySettingPanel getInstance() {
        if (instance == null) {
            instance = new UsbKeySettingPanel();
            instance.initData();
        }
        return (instance);
    }

    public UsbKeySettingPanel() {
        super();
        buildPanel();
        okButton.setText(Messages.lookup("apply"));
        // Cancel is hidden, so Apply is the only button.
        cancelButton.setVisible(false);
    }

    @Override
    public void buildPanel() {
        this.setName(Messages.lookup("usb", "usbKeySetting"));
        buttonPosition = "North";
        super.buildPanel();

        constraints.gridx = 0;
        constraints.gridy++;

        // The checkbox sits in the second column, and the first cell of its row is left empty.
        constraints.gridx++;
        useUsbKeyBox = new JCheckBox(Messages.lookup("usb", "usbKeySetting"));
        contentPanel.add(useUsbKeyBox, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;

        JTextArea text = new JTextArea();
        text.setText(Messages.lookup("usb", "usbKeySettingDesc"));
        text.setEditable(false);
        contentPanel.add(text, constraints);

        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("PID"), constraints);
        constraints.gridx++;
        pidField = new JTextField();
        // These limits (8 and 16) are the same lengths that validateInput requires.
        pidField.setDocument(DocumentUtils.limitLength(8));
        contentPanel.add(pidField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("user") + Messages.serverSuffix() + "PIN"), constraints);
        constraints.gridx++;
        userPinField = new JTextField();
        userPinField.setDocument(DocumentUtils.limitLength(16));
        contentPanel.add(userPinField, constraints);

    }
    boolean initialized = true;

    @Override
    public void initData() {
        useUsbKeyBox.setSelected(ConfigManager.getBoolean("usbKey", false));
        pidField.setText(ConfigManager.getValue("usbPid"));
        // The PIN is read as an encrypted value and defaults to an empty string.
        String userPin = ConfigManager.getEncryptedValue("usbUserPin", "");
        userPinField.setText(userPin);
    }

    @Override
    protected void onOk() {
        String pid = pidField.getText().trim();
        String password = userPinField.getText().trim();
        // Settings are saved before connecting, so they are kept even when the connect fails and
        // the application exits.
        ConfigManager.setEncryptedValue("usbUserPin", password);
        ConfigManager.setValue("usbPid", pid);
        ConfigManager.setBoolean("usbKey", useUsbKeyBox.isSelected());
        // The old connection is closed first so that connect uses the new PID and PIN.
        UsbKeyManager.getInstance().disconnect();
        try {
            UsbKeyManager.getInstance().connect(pid, password, null, true, null, true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, Messages.lookup("usb", "usbKeyConfiguredWronglyVPNExit"), Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
            VpnMainFrame.exitWithCode(-1, true);
        }
        // The success message appears only when connected and when this call was not made
        // silently.
        if (UsbKeyManager.getInstance().isConnected()) {
            if (showConfiguredMessage) {
                JOptionPane.showMessageDialog(null, Messages.lookup("usb", "clientUSBKeyConfigured"), Messages.lookup("message"), JOptionPane.INFORMATION_MESSAGE);
            }
        }
        showConfiguredMessage = true;
    }

    public void showDialog() {
        BaseDialog dialog = new BaseDialog(this);
        initData();
        dialog.setHideOnClose(true);
        dialog.setSize(750, 360);
        CommonUtils.formatBytes(dialog);
        dialog.setModal(true);
        dialog.setVisible(true);
        // This runs after the modal dialog closes, so the values in the fields are applied again
        // without the success message.
        if (ClientSettings.getInstance().isUsbKeyEnabled()) {
            showConfiguredMessage = false;
            onOk();
        }

    }

    /**
     * Checks the trimmed lengths only; for example, a 15-character PIN brings up the main frame
     * and a warning and reopens the dialog, and the values are not checked again after it closes.
     */
    public void validateInput() {
        if (pidField.getText().trim().length() != 8 || userPinField.getText().trim().length() != 16) {
            VpnMainFrame.showMainFrame();
            JOptionPane.showMessageDialog(null, "Please input correct PID and User PIN", Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
            showDialog();
        }
    }
}
