/*
 * Builds a grid form for one proxy instance: the listen port, three routing checkboxes, and the
 * host, port, user and password of the first cascaded proxy. loadValues clears the text fields and
 * then reads them from configStore. saveSettings writes them back, rebuilding the first entry of
 * cascadeProxyIP while keeping the rest of the list. buildPanel must run before either method,
 * since both use the components it creates. initLayout calls applyConfig after the base layout, as
 * the hook for subclasses.
 */
package admin.gui;

import app.util.IntParser;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ui.BoundedNumberField;

/**
 * The settings of one proxy instance, stored under configStore's object name: the port it listens
 * on, how it reaches the servers (through the cascaded proxies of cascadeProxyIP, through the
 * SOCKS chain, the cascaded proxies sharing the load) and the first cascaded proxy, written as
 * host(port:version:user/password). A subclass names its type in applyConfig or initLayout and
 * hides or disables what its type does not use.
 */
public class ProxyConfigBase extends BaseConfigPanel {
    protected JTextField listenPortField = null;
    protected JCheckBox ftpOptionOne = null;
    protected JCheckBox ftpOptionTwo = null;
    protected JCheckBox ftpOptionThree = null;
    protected JLabel noteLabel = null;
    protected JTextField hostField = null;
    protected JTextField portField = null;
    protected JTextField userField = null;
    protected JPasswordField passwordField = null;

    /** The fields of the first cascaded proxy as read; the version is kept as it was. */
    private Object[] cascadeFields = {"", "", "", "", ""};

    @Override
    void initLayout() throws Exception {
        super.initLayout();
        applyConfig();
    }

    /**
     * Empty here; a subclass overrides it, and it always runs after super.initLayout has finished.
     */
    void applyConfig() throws Exception {
    }

    @Override
    public void buildPanel() {
        super.buildPanel();
        buildComponents();
    }

    public void buildComponents() {
        listenPortField = new BoundedNumberField(false, 65535L);
        ftpOptionOne = new JCheckBox("Through cascaded proxy");
        ftpOptionTwo = new JCheckBox("Through SOCKS chain");
        ftpOptionThree = new JCheckBox("Share the load");
        noteLabel = new JLabel("Cascaded proxy: host, port, user, password");
        hostField = new JTextField();
        portField = new BoundedNumberField(false, 65535L);
        userField = new JTextField();
        passwordField = new JPasswordField(10);

        // The rows are: the listen port; the three checkboxes in columns 0 to 2; the note across
        // the full width; then host, port, user and password in columns 0 to 3. gridy is left on
        // the next empty row for anything added later.
        formPanel.add(new JLabel("Listen port"), constraints);
        constraints.gridx = 1;
        formPanel.add(listenPortField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        formPanel.add(ftpOptionOne, constraints);
        constraints.gridx = 1;
        formPanel.add(ftpOptionTwo, constraints);
        constraints.gridx = 2;
        formPanel.add(ftpOptionThree, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        // REMAINDER makes the note span the rest of its row, and gridwidth is reset to 1 right
        // after so later cells take one column each.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        formPanel.add(noteLabel, constraints);
        constraints.gridwidth = 1;
        constraints.gridy++;
        formPanel.add(hostField, constraints);
        constraints.gridx = 1;
        formPanel.add(portField, constraints);
        constraints.gridx = 2;
        formPanel.add(userField, constraints);
        constraints.gridx = 3;
        formPanel.add(passwordField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
    }

    @Override
    public void loadSettings() {
        loadValues();
    }

    public void loadValues() {
        // Clearing first means a missing or unparsable cascade entry leaves the proxy fields empty
        // instead of showing values loaded earlier.
        clearValues();
        listenPortField.setText(configStore.getString("listenPort", ""));
        ftpOptionOne.setSelected(configStore.getBoolean("isCascade", false));
        ftpOptionTwo.setSelected(configStore.getBoolean("isUseSocksProxy", false));
        ftpOptionThree.setSelected(configStore.getBoolean("isCascadeForLoadBalance", false));
        // Only the entry before the first ';' is edited here; an unset key gives an empty string.
        String first = configStore.getString("cascadeProxyIP", "").split(";")[0];
        Object[] fields = IntParser.toFieldArray(IntParser.splitFields(first), 5, true);
        // When parsing returns null, the fields stay clear and cascadeFields keeps its earlier
        // value. Otherwise index 2, the version, is not shown and is kept only for saveSettings.
        if (fields != null) {
            cascadeFields = fields;
            hostField.setText((String) fields[0]);
            portField.setText((String) fields[1]);
            userField.setText((String) fields[3]);
            passwordField.setText((String) fields[4]);
        }
    }

    public void clearValues() {
        listenPortField.setText("");
        hostField.setText("");
        portField.setText("");
        userField.setText("");
        passwordField.setText("");
    }

    /** Writes the fields back; the first cascaded proxy is replaced, the others stay. */
    @Override
    public void saveSettings() {
        configStore.setProperty("listenPort", listenPortField.getText().trim());
        configStore.setBoolean("isCascade", ftpOptionOne.isSelected());
        configStore.setBoolean("isUseSocksProxy", ftpOptionTwo.isSelected());
        configStore.setBoolean("isCascadeForLoadBalance", ftpOptionThree.isSelected());
        // A limit of 2 splits off the first entry and keeps everything after the first ';' intact
        // as entries[1].
        String[] entries = configStore.getString("cascadeProxyIP", "").split(";", 2);
        String host = hostField.getText().trim();
        // For example, host c, port 3, user u, password p and a kept version 5 give c(3:5:u/p).
        // With "a(1:5:x/y);b(2:5:v/q)" stored, the result is "c(3:5:u/p);b(2:5:v/q)". A blank host
        // writes an empty first entry, so the value becomes ";b(2:5:v/q)" when other entries
        // follow.
        String first = host.equals("") ? "" : host + "(" + portField.getText().trim() + ":" + cascadeFields[2]
                + ":" + userField.getText().trim() + "/" + new String(passwordField.getPassword()) + ")";
        configStore.setProperty("cascadeProxyIP", first + (entries.length > 1 ? ";" + entries[1] : ""));
    }
}
