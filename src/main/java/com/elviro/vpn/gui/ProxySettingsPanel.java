/*
 * Provides an editable form for proxy settings that are kept in ConfigManager and mirrored into
 * JVM system properties whose names start with bird. getInstance builds the shared panel and loads
 * it via initData. Construction lays out the grid and lazily creates the proxy-type combo, which
 * must exist before initData selects an index. initData reads stored values, decrypts the saved
 * password and publishes the properties. onOk checks that the two password fields match, saves the
 * values with the password encrypted, publishes again, and reloads the shared instance if another
 * instance did the saving. The proxy type index decides which fields are editable.
 */
package com.elviro.vpn.gui;

import app.logging.LogConfig;
import app.net3.ProxyTypes;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.common.ui.DocumentUtils;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ConfigManager;
import i18n.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ProxySettingsPanel extends OkCancelPanel {
    private static Logger log = LogConfig.getLogger(ProxySettingsPanel.class);

    private JTextField userNameField = new JTextField();

    private JPasswordField passwordField = new JPasswordField();

    private JPasswordField confirmPasswordField = new JPasswordField();

    private JTextField domainField = new JTextField();

    private JTextField hostField = new JTextField();

    private JTextField portField = new JTextField();

    private JComboBox proxyTypeBox = null;

    private JCheckBox windowsDomainAuthBox = new JCheckBox();

    private static ProxySettingsPanel instance = null;

    /**
     * Creates the shared panel and runs initData only on the first call; later calls return it
     * without reloading from ConfigManager.
     */
    public static ProxySettingsPanel getInstance() {
        if (instance == null) {
            instance = new ProxySettingsPanel();
            instance.initData();
        }

        return instance;
    }

    /**
     * Constructor
     */
    public ProxySettingsPanel() {
        buildPanel();
        // The panel saves on OK, so the button is relabelled as apply and cancel is hidden.
        okButton.setText(Messages.lookup("apply"));
        cancelButton.setVisible(false);
    }

    /**
     * Builds the contents
     */
    @Override
    public void buildPanel() {
        buttonPosition = "North";
        super.buildPanel();

        // Each row adds a label in column 0 and its field in column 1, then resets gridx and
        // advances gridy; getProxyTypeBox creates the combo here, during construction.
        contentPanel.add(new JLabel(Messages.lookup("proxy", "proxyType")), constraints);
        constraints.gridx++;
        contentPanel.add(getProxyTypeBox(), constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        // host
        contentPanel.add(new JLabel(Messages.lookup("proxy", "proxyHost")), constraints);
        constraints.gridx++;
        hostField.setDocument(DocumentUtils.createLimitedDocument(100, ",=", true));
        contentPanel.add(hostField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        // port
        contentPanel.add(new JLabel(Messages.lookup("proxy", "proxyPort")), constraints);
        constraints.gridx++;
        contentPanel.add(portField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        // userName
        contentPanel.add(new JLabel(Messages.lookup("userName")), constraints);
        constraints.gridx++;
        contentPanel.add(userNameField, constraints);

        JLabel passwordLabel = new JLabel(Messages.lookup("password"));
        JLabel confirmPasswordLabel = new JLabel(Messages.lookup("confirmPassword"));

        // password
        constraints.gridx = 0;
        constraints.gridy++;

        contentPanel.add(passwordLabel, constraints);
        constraints.gridx++;
        contentPanel.add(passwordField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        // confirmPassword
        contentPanel.add(confirmPasswordLabel, constraints);
        constraints.gridx++;
        contentPanel.add(confirmPasswordField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        // useWindowDomain
        contentPanel.add(new JLabel(Messages.lookup("proxy", "useWindowsDomainAuth")), constraints);
        constraints.gridx++;
        contentPanel.add(windowsDomainAuthBox, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        // domain
        contentPanel.add(new JLabel(Messages.lookup("proxy", "domain")), constraints);
        constraints.gridx++;
        contentPanel.add(domainField, constraints);

        // Toggling the domain-auth box reruns updateFieldsEnabled, because in HTTP mode the domain
        // field's editability follows this box.
        windowsDomainAuthBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                JCheckBox box = (JCheckBox) e.getSource();

                updateFieldsEnabled();
            } // end of itemStateChanged method
        });
    }

    /**
     * Initializes the fields' values
     */
    @Override
    public void initData() {
        try {
            // Missing keys fall back to fixed defaults, and the same defaults are repeated in the
            // applyProxySystemProperties calls here and in onOk, so changing one means changing
            // all of them.
            hostField.setText(ConfigManager.getValueOrDefault("proxyHost", "127.0.0.1"));
            portField.setText(ConfigManager.getValueOrDefault("proxyPort", "80"));
            userNameField.setText(ConfigManager.getValueOrDefault("proxyUserName",
                    "default"));

            String pwdStr = "";
            String encryptdPwd = ConfigManager.getValueOrDefault("proxyPassword", "");

            // Only a non-empty stored value is decrypted; otherwise both password fields are set
            // to the empty string.
            if (encryptdPwd != null && !encryptdPwd.equals("")) {
                pwdStr = PasswordEncryptor.getInstance().decrypt(encryptdPwd);
            }

            passwordField.setText(pwdStr);
            confirmPasswordField.setText(pwdStr);

            boolean selected = ConfigManager.getBoolean("useProxyDomain", true);
            windowsDomainAuthBox.setSelected(selected);
            domainField.setText(ConfigManager.getValueOrDefault("proxyDomain",
                    "defaultdomain"));

            // Relies on proxyTypeBox having been created by buildPanel; any exception here or
            // below is only logged, so the remaining steps, including the system properties, are
            // skipped.
            proxyTypeBox.setSelectedIndex(ConfigManager.getInt("proxyType", 0));

            String authPriority = ConfigManager.getValueOrDefault("proxyAuthSchemePriority",
                    "NTLM,DIGEST,BASIC");
            // Writes the priority back so that the default becomes a stored value, then exposes it
            // as the birdProxyAuthPriority system property.
            ConfigManager.setValue("proxyAuthSchemePriority", authPriority);
            System.setProperty("birdProxyAuthPriority", authPriority);

            // Publishes the stored values rather than the field text, except the password, which
            // comes from the field because the stored copy is encrypted.
            applyProxySystemProperties(ConfigManager.getInt("proxyType", 0),
                    ConfigManager.getValueOrDefault("proxyHost", "127.0.0.1"),
                    ConfigManager.getValueOrDefault("proxyPort", "80"),
                    ConfigManager.getValueOrDefault("proxyUserName", "default"),
                    passwordField.getText(),
                    ConfigManager.getValueOrDefault("proxyDomain",
                    "defaultdomain"));


        } catch (Exception e) {
            log.error(e, e);
        }
    }

    /**
     * The type index is turned into a name by ProxyTypes.proxyTypeName, and the other values are
     * set as given; System.setProperty rejects null, so every string argument must be non-null.
     */
    private void applyProxySystemProperties(int proxyType, String proxyHost, String proxyPort,
            String proxyUserName, String proxyPassword, String proxyDomain) {
        System.setProperty("birdProxyType",
                ProxyTypes.proxyTypeName(proxyType));
        System.setProperty("birdProxyHost", proxyHost);
        System.setProperty("birdProxyPort", proxyPort);
        System.setProperty("birdProxyUserName", proxyUserName);
        System.setProperty("birdProxyPassword", proxyPassword);
        System.setProperty("birdProxyDomain", proxyDomain);
    }

    @Override
    protected void onOk() {
        // Every field is trimmed before saving; on a password mismatch an error dialog is shown
        // and nothing is saved.
        String password = passwordField.getText().trim();
        String confirmPassword = confirmPasswordField.getText().trim();

        String host = hostField.getText().trim();
        String port = portField.getText().trim();
        String proxyUserName = userNameField.getText().trim();
        String proxyDomain = domainField.getText().trim();

        if (!password.equals(confirmPassword.trim())) {
            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                    Messages.lookup("inputPassword"), Messages.lookup("error"),
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        ConfigManager.setValue("proxyUserName", proxyUserName);
        ConfigManager.setValue("proxyHost", host);
        ConfigManager.setValue("proxyPort", port);
        // Only the encrypted form of the password goes into ConfigManager, and initData decrypts
        // it on load.
        ConfigManager.setValue("proxyPassword",
                PasswordEncryptor.getInstance().encrypt(password));
        ConfigManager.setValue("proxyDomain", proxyDomain);

        ConfigManager.setBoolean("useProxyDomain",
                windowsDomainAuthBox.isSelected());
        // Stores the index as a string, which getInt reads back; the index order is the item order
        // in getProxyTypeBox.
        ConfigManager.setValue("proxyType", "" + proxyTypeBox.getSelectedIndex());

        // Publishes again from the config just saved, so the properties match the stored values.
        applyProxySystemProperties(ConfigManager.getInt("proxyType", 0),
                ConfigManager.getValueOrDefault("proxyHost", "127.0.0.1"),
                ConfigManager.getValueOrDefault("proxyPort", "80"),
                ConfigManager.getValueOrDefault("proxyUserName", "default"),
                passwordField.getText(),
                ConfigManager.getValueOrDefault("proxyDomain",
                "defaultdomain"));

        // Because the constructor is public, another instance may have done the saving; the shared
        // instance then reloads from ConfigManager so that it shows the new values.
        if (this != ProxySettingsPanel.getInstance()) {
            ProxySettingsPanel.getInstance().initData();
        }
    }

    // index 0 = no proxy, 1 = HTTP, 2 = SOCKS
    private void updateFieldsEnabled() {
        // None makes every field read-only and disables the box. HTTP enables everything but
        // leaves the domain field editable only while the domain-auth box is ticked. Any other
        // index, SOCKS, allows credentials, host and port but not domain entry.
        if (proxyTypeBox.getSelectedIndex() == 0) {
            userNameField.setEditable(false);
            passwordField.setEditable(false);
            confirmPasswordField.setEditable(false);
            domainField.setEditable(false);
            hostField.setEditable(false);
            portField.setEditable(false);
            windowsDomainAuthBox.setEnabled(false);
        } else if (proxyTypeBox.getSelectedIndex() == 1) {
            userNameField.setEditable(true);
            passwordField.setEditable(true);
            confirmPasswordField.setEditable(true);
            windowsDomainAuthBox.setEnabled(true);

            if (windowsDomainAuthBox.isSelected()) {
                domainField.setEditable(true);
            } else {
                domainField.setEditable(false);
            }

            hostField.setEditable(true);
            portField.setEditable(true);
        } else {
            userNameField.setEditable(true);
            passwordField.setEditable(true);
            confirmPasswordField.setEditable(true);
            domainField.setEditable(false);
            windowsDomainAuthBox.setEnabled(false);
            hostField.setEditable(true);
            portField.setEditable(true);
        }
    }

    /**
     * Created on the first call only, with items added in index order; the saved type is selected
     * before the listeners are attached, so that initial selection does not run
     * updateFieldsEnabled.
     */
    public JComboBox getProxyTypeBox() {
        if (proxyTypeBox == null) {

            proxyTypeBox = new JComboBox<Object>();

            proxyTypeBox.addItem(Messages.lookup("proxy", "noneProxy"));
            proxyTypeBox.addItem("HTTP");
            proxyTypeBox.addItem("SOCKS");
            // A stored value outside 0 to 2 makes setSelectedIndex throw, which propagates out of
            // buildPanel and the constructor.
            int proxyType = ConfigManager.getInt("proxyType", 0);
            proxyTypeBox.setSelectedIndex(proxyType);

            proxyTypeBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    updateFieldsEnabled();
                } // end of itemStateChanged method
            });

            proxyTypeBox.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    updateFieldsEnabled();
                } // end of propertyChange method
            });
        }

        return proxyTypeBox;
    }
}
