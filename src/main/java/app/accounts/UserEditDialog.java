/*
 * Swing form for creating a VPN user account or editing an existing one. The owning table panel
 * constructs it and calls buildPanel to lay out the fields. For editing, it also calls loadUser to
 * fill them. Pressing OK validates the input, encrypts the password, fills the User and saves any
 * mobile-device binding, then either inserts a new record and table row or updates the existing
 * record. The ipMode flag, fixed at construction, selects edit behaviour: it shows the IP field,
 * locks the user name and skips the duplicate-name check. The user and mobileDeviceRecord fields
 * carry state from loadUser to actionPerformed.
 */
package app.accounts;

import pagination.ObjectTableModel;

import persistence.DataStore;
import app.data.Database;

import i18n.Messages;

import app.logging.LogConfig;

import vpn.pptp.PptpServerManager;

import app.dradevio.KeyBindingStore;
import app.dradevio.UsbBindInfo;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.gui.VpnMainFrame;
import com.elviro.vpn.server.IdAllocator;
import com.elviro.vpn.server.IpPool;
import com.elviro.vpn.server.UserRepository;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import app.fenbenia.Ipv4AddressFieldAdapter;

import org.apache.log4j.Logger;

public class UserEditDialog extends OkCancelPanel {
    private static Logger logger = LogConfig.getLogger(UserEditDialog.class);
    private JTextField userNameField = new JTextField();
    private JTextField passwordText = new JTextField();
    private JPasswordField passwordField = new JPasswordField();
    private JPasswordField confirmPasswordField = new JPasswordField();
    private Ipv4AddressFieldAdapter ipSelector = new Ipv4AddressFieldAdapter();
    private JTextField fullNameField = new JTextField();
    private JTextField emailField = new JTextField();
    private JTextField addressField = new JTextField();
    private JTextField detailField = new JTextField();
    private JCheckBox mobileDeviceCheckBox = new JCheckBox();
    private JTextField mobileDeviceIdField = new JTextField();
    /**
     * Binding for the user being edited, read by loadMobileDevice and written back by
     * saveMobileDevice; it stays null until a binding is loaded or a save creates one.
     */
    UsbBindInfo mobileDeviceRecord = null;

    private ObjectTableModel tableModel;
    /**
     * Null for a new account, in which case actionPerformed creates a User; loadUser sets the
     * existing one so that OK updates it in place.
     */
    private User user = null;
    /**
     * True when editing an existing account: the IP row is shown, the user name is read-only, and
     * OK updates instead of inserting.
     */
    private boolean ipMode = false;

    public UserEditDialog(ObjectTableModel tableModel) {
        this(tableModel, false);
    }

    public UserEditDialog(ObjectTableModel tableModel, boolean ipMode) {
        this.tableModel = tableModel;
        this.ipMode = ipMode;
    }

    @Override
    public void buildPanel() {
        // Each row resets gridx to 0 for the label and increments gridy, then advances gridx to 1
        // for the field, all on the contentPanel and constraints inherited from the superclass.
        super.buildPanel();

        contentPanel.add(new JLabel(Messages.lookup("userName")), constraints);

        constraints.gridx++;
        contentPanel.add(userNameField, constraints);

        // The (*) marks the two password fields, which OK rejects when empty or different.
        JLabel passwordLabel = new JLabel(Messages.lookup("password") + "(*)");
        JLabel confirmPasswordLabel = new JLabel(Messages.lookup("confirmPassword") + "(*)");

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(passwordLabel, constraints);

        constraints.gridx++;
        contentPanel.add(passwordField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(confirmPasswordLabel, constraints);

        constraints.gridx++;
        contentPanel.add(confirmPasswordField, constraints);

        // The IP row appears only when editing; in create mode OK takes the next address from the
        // IP pool instead.
        if (ipMode) {
            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel("IP"), constraints);

            constraints.gridx++;
            contentPanel.add(ipSelector, constraints);
        }

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("fullName")), constraints);

        constraints.gridx++;
        contentPanel.add(fullNameField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("email")), constraints);

        constraints.gridx++;
        contentPanel.add(emailField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("address")), constraints);

        constraints.gridx++;
        contentPanel.add(addressField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("detail")), constraints);

        constraints.gridx++;
        contentPanel.add(detailField, constraints);

        // Mobile-device rows are shown only when USB keys are enabled in the client settings;
        // saveMobileDevice still runs otherwise and then sees an unticked box.
        if (ClientSettings.getInstance().isUsbKeyEnabled()) {
            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel(Messages.lookup("vpn", "mobileDevice")), constraints);

            constraints.gridx++;
            contentPanel.add(mobileDeviceCheckBox, constraints);
            // The ID field is editable only while the box is ticked, matching the state that
            // loadMobileDevice sets.
            mobileDeviceCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    JCheckBox selectedBox = (JCheckBox) e.getSource();
                    if (selectedBox.isSelected()) {
                        mobileDeviceIdField.setEnabled(true);
                    } else {
                        mobileDeviceIdField.setEnabled(false);
                    }

                }
            });

            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel(Messages.lookup("vpn", "mobileDeviceID")), constraints);

            constraints.gridx++;
            contentPanel.add(mobileDeviceIdField, constraints);
        }

    }

    /**
     * Fills the form from an existing account; any exception is printed and the fields not yet
     * reached are left as they were.
     */
    public void loadUser(User user) {
        try {
            this.user = user;

            userNameField.setText(user.getUsername());

            String password = user.getPassword();
            // Stored passwords with the ENC: prefix are decrypted after the four prefix characters
            // are dropped, e.g. "ENC:xyz" decrypts "xyz"; values without the prefix are shown as
            // is.
            if (user.getPassword().startsWith("ENC:")) {
                String s = password.substring(4);
                password = PasswordEncryptor.getInstance().decrypt(s);
            }
            this.passwordText.setText(password);
            this.passwordField.setText(password);
            this.confirmPasswordField.setText(password);
            ipSelector.setAddressLegacy(user.getIp());

            fullNameField.setText(user.getFullname());
            emailField.setText(user.getEmail());
            addressField.setText(user.getAddress());
            detailField.setText(user.getDetail());

            // In edit mode the name is read-only, and actionPerformed never copies it back to the
            // User.
            if (ipMode) {
                userNameField.setEditable(false);
            }

            loadMobileDevice(user.getUsername());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);

        try {
            if (actionCommand.equals("ok")) {
                if (user == null) {
                    this.user = new User();
                }

                String s1 = userNameField.getText().trim();
                // The name is reserved in any letter case after trimming, so "Server" or " SERVER
                // " are both refused.
                if (s1.trim().equalsIgnoreCase("server")) {
                    JOptionPane.showMessageDialog(VpnMainFrame.instance, "This name is protected.Please change User Name and try again!", Messages.lookup("error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // The duplicate-name check applies only to new accounts, since an edited account
                // would always find itself.
                if (!ipMode) {
                    if (UserRepository.findUser(s1) != null) {
                        JOptionPane.showMessageDialog(VpnMainFrame.instance, "Name exists!\nPlease change User Name and try again!", Messages.lookup("error"),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                String password = passwordField.getText().trim();
                String confirmPassword = confirmPasswordField.getText().trim();
                // Both entries are trimmed before comparison, so they only need to match once
                // surrounding spaces are removed; an empty password is refused.
                if (password.equals("") || !password.equals(confirmPassword.trim())) {
                    JOptionPane.showMessageDialog(VpnMainFrame.instance,Messages.lookup("inputPassword"), Messages.lookup("error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Stored with the ENC: prefix that loadUser strips, so an edited account's
                // password is re-encrypted on every save.
                password = "ENC:" + PasswordEncryptor.getInstance().encrypt(password);

                String ip = "";
                // New accounts draw an address from the pool; edited ones take whatever the IP
                // field holds.
                if (ipMode) {
                    ip = ipSelector.getAddress2().trim();
                } else {
                    ip = IpPool.getInstance().nextAddress();
                }

                if (!ipMode) {
                    user.setUsername(s1);
                }

                user.setPassword(password);
                user.setIp(ip);
                user.setEmail(emailField.getText().trim());
                user.setFullname(fullNameField.getText().trim());
                user.setAddress(addressField.getText().trim());
                user.setDetail(detailField.getText().trim());

                // Runs before the database write, so the binding is stored even if saving the User
                // fails afterwards.
                saveMobileDevice();

                if (!ipMode) {
                    // Requests one id for the User table; if none comes back, the failure is only
                    // logged and the account is saved without a new uid.
                    int[] idArray = IdAllocator.allocate(Database.getConnection(), "User", "id", 1);
                    if (idArray != null && idArray.length > 0) {
                        user.setUid(new Integer(idArray[0]));
                    } else {
                        logger.error("Can't create the id of user:" + s1);
                    }
                }

                if (!ipMode) {
                    DataStore.save(user);
                    if (logger.isInfoEnabled()) {
                        logger.info("Created new account:" + s1);
                    }
                    // Only new accounts get a row added; an edited account is the same User object
                    // already held in the model, changed in place.
                    tableModel.addRow(user);
                } else {
                    DataStore.update(user);
                    if (logger.isInfoEnabled()) {
                        logger.info("Modified the account:" + s1);
                    }
                }

                tableModel.fireTableDataChanged();

                // On macOS, with the supportPPTP setting on (default off), the PPTP secrets are
                // rewritten after each save.
                if (OsDetector.isMac()) {
                    boolean supportPptp = ConfigManager.getBoolean("supportPPTP", false);
                    if (supportPptp) {
                        PptpServerManager.getInstance().writeChapSecrets();
                    }
                }
            } else if (actionCommand.equals("cancel")) {
                // nothing
            }
            // Reached by Cancel and by a successful OK; closes the enclosing window.
            CommonUtils.windowOf(this).dispose();
        } catch (Exception ex) {
            logger.error(ex, ex);
            tableModel.fireTableDataChanged();
        }
    }

    public boolean isIpMode() {
        return ipMode;
    }

    public void setIpMode(boolean ipMode) {
        this.ipMode = ipMode;
    }

    /**
     * Copies the mobile-device inputs into the binding, creating a new one if none was loaded.
     * When ticked, it sets the user name, the device ID (as both PID and token key) and "-" for
     * both PINs. When unticked, only the name and the mobile flag change. The record is stored
     * only when it has a PID, so an unticked box with no earlier binding writes nothing.
     */
    private void saveMobileDevice() {
        if (mobileDeviceRecord == null) {
            mobileDeviceRecord = new UsbBindInfo();
        }

        if (mobileDeviceCheckBox.isSelected()) {
            mobileDeviceRecord.setUserName(userNameField.getText().trim());
            mobileDeviceRecord.setUsbPid(mobileDeviceIdField.getText().trim());
            mobileDeviceRecord.setTokenKey(mobileDeviceIdField.getText().trim());
            mobileDeviceRecord.setUserPin("-");
            mobileDeviceRecord.setSoPin("-");
            mobileDeviceRecord.setMobile(true);
        } else {
            mobileDeviceRecord.setUserName(userNameField.getText().trim());
            mobileDeviceRecord.setMobile(false);
        }

        if (mobileDeviceRecord.getUsbPid() != null) {
            KeyBindingStore.save(mobileDeviceRecord);
        }

    }

    /**
     * Looks up the binding by user name. The box is ticked and the ID shown only when a binding
     * exists and is marked mobile; otherwise the box is cleared and the field disabled.
     */
    private void loadMobileDevice(String username) {
        mobileDeviceRecord = KeyBindingStore.get(username);

        if (mobileDeviceRecord != null && mobileDeviceRecord.isMobile()) {
            mobileDeviceCheckBox.setSelected(true);
            mobileDeviceIdField.setEnabled(true);
            mobileDeviceIdField.setText(mobileDeviceRecord.getUsbPid());
        } else {
            mobileDeviceCheckBox.setSelected(false);
            mobileDeviceIdField.setEnabled(false);
        }
    }
}
