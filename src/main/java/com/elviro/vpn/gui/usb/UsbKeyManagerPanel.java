/*
 * A Swing panel that lets an administrator bind a USB key to a user and move bindings in and out
 * of .properties files, where the OK button imports and the Cancel button exports. One instance is
 * created lazily and reused, and the static importMode flag, set by openInitializer, hides the
 * Export button and the user list. initData fills the user combo box from the DataStore, leaving
 * out users whose stored binding is mobile, then refreshSelectedUserKey copies the selected user's
 * stored binding into the read-only fields and picks the Init or Modify radio. bindKey connects to
 * the key, generates a PID from the hardware ID, changes the user PIN, reconnects and saves the
 * new binding through KeyBindingStore.
 */
package com.elviro.vpn.gui.usb;

import app.cluster.ClusterNode;
import app.dradevio.KeyBindingStore;
import app.dradevio.UsbBindInfo;
import app.dradevio.UsbKeyManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.type.User;

import i18n.Messages;

import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import persistence.DataStore;

public class UsbKeyManagerPanel extends OkCancelPanel implements ItemListener {

    private JRadioButton initRadio = new JRadioButton("Init");
    private JRadioButton modifyRadio = new JRadioButton("Modify");
    private JPanel buttonPanel3 = new JPanel();
    private JComboBox userComboBox = new JComboBox();
    private JTextField hardwareIdField = new JTextField("123456");
    private JTextField pidField = new JTextField();
    private JTextField userPinField = new JTextField();
    private JTextField extraField = new JTextField();
    /**
     * Only one panel exists, and buildPanel runs once inside the constructor, so importMode must
     * be set before the first getInstance call to change the layout.
     */
    private static UsbKeyManagerPanel instance = null;
    /**
     * Read by buildPanel and initData, and set to true only by openInitializer.
     */
    private static boolean importMode = false;

    /**
     * Synchronized so that two threads making the first call at the same time cannot each build a
     * panel.
     */
    public synchronized static UsbKeyManagerPanel getInstance() {
        if (instance == null) {
            instance = new UsbKeyManagerPanel();
        }
        return (instance);
    }

    private UsbKeyManagerPanel() {

        buildPanel();
    }

    /**
     * Build the visible GUI elements of this panel.
     */
    @Override
    public void buildPanel() {
        this.setName(Messages.lookup("usb", "usbKeySetting"));
        // super.buildPanel reads buttonPosition, so it has to be set before that call.
        buttonPosition = "North";
        super.buildPanel();
        if (importMode) {
            // In import mode the Export button is hidden and only Import is left.
            cancelButton.setVisible(false);
        }
        buttonPanel3.setLayout(new FlowLayout(FlowLayout.CENTER, 108, 5));
        // The inherited OK and Cancel buttons are relabelled, and onOk and onCancel carry out
        // import and export.
        okButton.setText("Import");
        cancelButton.setText("Export");

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        contentPanel.add(buttonPanel3, constraints);
        // Reset to one column so each label and field pair below takes one cell.
        constraints.gridwidth = 1;

        // In import mode the combo box is never added or filled, so refreshSelectedUserKey always
        // takes its no-selection branch.
        if (!importMode) {
            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel("User Name"), constraints);
            constraints.gridx++;
            contentPanel.add(userComboBox, constraints);
        }

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("Hardware ID"), constraints);
        constraints.gridx++;
        contentPanel.add(hardwareIdField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("PID"), constraints);
        constraints.gridx++;
        contentPanel.add(pidField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("User PIN"), constraints);
        constraints.gridx++;
        contentPanel.add(userPinField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        // All three fields start read-only, and only itemStateChanged makes PID and User PIN
        // editable.
        hardwareIdField.setEditable(false);
        pidField.setEditable(false);
        userPinField.setEditable(false);
    }

    /**
     * Init data.
     */
    @Override
    public void initData() {
        super.initData();

        if (!importMode) {

            List<String> userstrings = new ArrayList<>();
            // Walks every stored User record, with a null parameter table for the query.
            Iterator iter = DataStore.iterate("from User", (Hashtable) null);
            // Cleared first so that calling initData again does not list names twice.
            userComboBox.removeAllItems();
            UsbBindInfo info = null;

            while (iter.hasNext()) {
                User user = (User) iter.next();
                String username = user.getUsername();
                if (username != null) {
                    info = KeyBindingStore.get(username);
                    // A user with no binding, or with a binding that is not mobile, is still
                    // listed.
                    if (info != null && info.isMobile()) {
                        continue;
                    }
                    userComboBox.addItem(user.getUsername());
                }
            }
            userComboBox.addItemListener(this);
        }

        refreshSelectedUserKey();

    }

    /**
     * With no selection it only picks Init and leaves the fields as they are; with a selection but
     * no stored binding it picks Init and blanks the fields; otherwise it picks Modify and shows
     * the token key, PID and PIN.
     */
    public void refreshSelectedUserKey() {

        if (userComboBox.getSelectedItem() == null) {
            initRadio.setSelected(true);
            modifyRadio.setSelected(false);
            return;
        }
        UsbBindInfo info = KeyBindingStore.get(userComboBox.getSelectedItem().toString());
        if (info == null) {
            initRadio.setSelected(true);
            modifyRadio.setSelected(false);
            hardwareIdField.setText("");
            pidField.setText("");
            userPinField.setText("");
        } else {
            initRadio.setSelected(false);
            modifyRadio.setSelected(true);
            hardwareIdField.setText(info.getTokenKey());
            pidField.setText(info.getUsbPid());
            userPinField.setText(info.getUserPin());
        }
    }

    /**
     * Selecting Modify makes PID and PIN editable and selecting Init makes them read-only; for the
     * combo box only SELECTED events refresh, so the DESELECTED event for the old item is ignored.
     */
    public void itemStateChanged(ItemEvent event) {
        if (event.getSource().equals(modifyRadio)) {
            boolean selected = event.getStateChange() == ItemEvent.SELECTED;
            pidField.setEditable(selected);
            userPinField.setEditable(selected);
        }
        if (event.getSource().equals(initRadio)) {
            boolean selected = event.getStateChange() == ItemEvent.SELECTED;
            pidField.setEditable(!selected);
            userPinField.setEditable(!selected);
        }
        if (event.getSource().equals(userComboBox)) {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                refreshSelectedUserKey();
            }
        }
    }

    @Override
    protected void onOk() {
        String fileName = FileDialogs.showDialog(FileDialog.LOAD, ".properties", null, "Import USB Dongle Setting");
        // A null name means the file dialog was cancelled, and nothing is imported.
        if (fileName == null) return;
        try {
            KeyBindingStore.importBindings(fileName, false);
            // The user list is reloaded after the import, and a master cluster node then pushes
            // the USB data out; any failure is only logged.
            initData();
            if (ClusterNode.isMaster()) {
                ClusterNode.getInstance().syncUsbData();
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * Works in stages: validate, confirm, connect, write the new PID and PIN to the key, then save
     * the binding; a failed connect stops it before anything is written.
     */
    protected void bindKey() {
        if (!initRadio.isSelected() && !modifyRadio.isSelected()) return;
        // Lengths are checked after trimming, so Modify needs a non-blank hardware ID, a PID of
        // exactly 8 characters and a PIN of exactly 16; a 7-character PID is rejected.
        if (modifyRadio.isSelected() && (hardwareIdField.getText().trim().isEmpty() || pidField.getText().trim().length() != 8 || userPinField.getText().trim().length() != 16)) {
            JOptionPane.showMessageDialog(null, "Please input correct hardware id, PID and User PIN", Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (modifyRadio.isSelected()) {
            if (JOptionPane.showConfirmDialog(null, "Do you want to modify the USB key setting?", Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }
        }
        if (initRadio.isSelected()) {
            if (hardwareIdField.getText().trim().isEmpty()) {
                JOptionPane.showMessageDialog(null, "Please input hardware id first.", Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // In Init mode, a PID already shown means a key is bound; confirming only blanks the
            // fields and disconnects, then returns, so a second call finds the PID blank and goes
            // on to initialize.
            if (!pidField.getText().trim().isEmpty()) {
                String message = "The user had bound a USB key, do you want to remove the binding and bind a new USB key.";
                if (importMode) {
                    message = "Please plug new USB key into computer.";
                }
                if (JOptionPane.showConfirmDialog(null, message, Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                    hardwareIdField.setText("");
                    pidField.setText("");
                    userPinField.setText("");
                    UsbKeyManager.getInstance().disconnect();
                    return;
                } else {
                    return;
                }
            }
        }

        // init dongle
        String pid = pidField.getText().trim();
        String pin = userPinField.getText().trim();
        try {
            // A blank PID or PIN is replaced by the fixed 8-character and 16-character strings,
            // which matches the lengths checked above; the mode string is "modified" or "init".
            UsbKeyManager.getInstance().connect(pid.equals("") ? "ffffffff" : pid, pin.equals("") ? "ffffffffffffffff" : pin, "ffffffffffffffff", false, modifyRadio.isSelected() ? "modified" : "init", true);
        } catch (Exception e) {
            logger.warn(e);
            return;
        }

        // The new PID comes from the trimmed hardware ID, and its bytes are turned into text with
        // the platform default charset.
        byte[] pidBytes = UsbKeyManager.getInstance().generatePid(hardwareIdField.getText().trim());
        String newPid = new String(pidBytes);
        pidField.setText(newPid);
        if (userComboBox.getSelectedItem() != null) {
            // Only written when a user is selected, so in import mode no username is stored on the
            // key.
            UsbKeyManager.getInstance().putData("username", userComboBox.getSelectedItem().toString());
            UsbKeyManager.getInstance().flushData();
        }
        UsbKeyManager.getInstance().setKey(hardwareIdField.getText().trim());
        UsbKeyManager.getInstance().setupToken(0, 0, 0);
        // The PIN is changed from the value the manager currently holds, and the result is shown
        // in the field and then used to reconnect with the new PID.
        String changedPin = UsbKeyManager.getInstance().changeUserPin(hardwareIdField.getText().trim(), UsbKeyManager.getInstance().getUserPin());
        userPinField.setText(changedPin);
        UsbKeyManager.getInstance().connect(newPid, changedPin, "ffffffffffffffff", false);

        // bind
        UsbBindInfo bindInfo = new UsbBindInfo();
        bindInfo.setUsbPid(newPid);
        bindInfo.setTokenKey(hardwareIdField.getText());
        bindInfo.setUserPin(changedPin);
        // The SO PIN is stored as "-" and is not taken from the key.
        bindInfo.setSoPin("-");
        if (userComboBox.getSelectedItem() != null) {
            bindInfo.setUserName(userComboBox.getSelectedItem().toString());
        }
        KeyBindingStore.save(bindInfo);
        // The message is chosen from the radio that is still selected at the end.
        JOptionPane.showMessageDialog(null, initRadio.isSelected() ? "Initialize USB key ok!" : "Modify USB key ok!", Messages.lookup("message"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected void onCancel() {
        // The suggested file name is "bind_" followed by CommonUtils.currentTimeString(11).
        String fileName = FileDialogs.showDialog(FileDialog.SAVE, ".properties", "bind_" + CommonUtils.currentTimeString(11), "Export Dongle Setting");
        if (fileName == null) return;
        if (!fileName.endsWith(".properties")) {
            // The extension is added when the chosen name lacks it, so for example "bind_x"
            // becomes "bind_x.properties".
            fileName = fileName + ".properties";
        }
        try {
            KeyBindingStore.exportBindings(fileName);
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * Show the dialog.
     */
    public void showKeyDialog() {
        BaseDialog dialog = new BaseDialog(this);
        // Data is reloaded on every show, so the list reflects imports and bindings made since the
        // last show.
        initData();
        if (importMode) {
            // In import mode closing the dialog ends the program; otherwise it only hides, so the
            // single panel can be shown again.
            dialog.setExitOnClose(true);
        } else {
            dialog.setHideOnClose(true);
        }
        dialog.setSize(518, 315);
        CommonUtils.formatBytes(dialog);
        // Being modal, setVisible blocks until the dialog is closed.
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    /**
     * The arguments are not read; the method only turns on import mode before the panel is first
     * fetched and shown.
     */
    public static void openInitializer(String[] args) {
        importMode = true;
        UsbKeyManagerPanel.getInstance().showKeyDialog();
    }
}
