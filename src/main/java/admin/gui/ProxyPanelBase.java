/*
 * Adds a listen-address row to a BaseConfigPanel form: a checkbox for listening on all addresses
 * and a text field for the address list. buildPanel must run before loadSettings or saveSettings,
 * since both use the two components it creates.
 */
package admin.gui;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Base of the panels that set where a proxy instance listens: on all addresses (listenAddrMode),
 * or on the ";"-separated addresses of listenAddr.
 */
public abstract class ProxyPanelBase extends BaseConfigPanel {
    protected JCheckBox listenAddrBox = null;
    protected JTextField listenAddrField = null;

    @Override
    public void buildPanel() {
        super.buildPanel();
        listenAddrBox = new JCheckBox("Listen on all addresses");
        // The checkbox reports its clicks to this panel under the command listenAddrMode, which
        // actionPerformed matches.
        listenAddrBox.setActionCommand("listenAddrMode");
        listenAddrBox.addActionListener(this);
        listenAddrField = new JTextField();
        formPanel.add(listenAddrBox, constraints);
        constraints.gridx = 1;
        formPanel.add(listenAddrField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
    }

    @Override
    public void loadSettings() {
        listenAddrField.setText(configStore.getString("listenAddr", ""));
    }

    @Override
    public void saveSettings() {
        configStore.setProperty("listenAddr", listenAddrField.getText().trim());
        configStore.setBoolean("listenAddrMode", listenAddrBox.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        if (e.getActionCommand().equals("listenAddrMode")) {
            // The address field is editable only while listening on all addresses is turned off.
            listenAddrField.setEnabled(!listenAddrBox.isSelected());
        }
    }
}
