/*
 * Edits two keys of the proxyadmin object in the configuration store: the admin server address,
 * which defaults to AdminMain.manageServer, and the splash flag, which defaults to true.
 * buildPanel creates the fields and fills them at once through loadSettings. The Save button sends
 * the command save, which writes both values and then asks AdminMain.configWriter whether the file
 * could be written.
 */
package admin.gui;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The admin GUI's own settings (proxyadmin.* of admin.properties): the admin server it manages and
 * whether the splash window shows. Save writes the file; "Reconnect to server" then uses them.
 */
public class PreferencesPanel extends BaseConfigPanel {
    JTextField serverField;
    JCheckBox splashBox;

    @Override
    void initLayout() throws Exception {
        // The object name is set before super.initLayout runs, so everything it does already sees
        // the proxyadmin name.
        configStore.setObjectName("proxyadmin");
        this.setName("Preferences");
        super.initLayout();
    }

    @Override
    public void buildPanel() {
        super.buildPanel();
        serverField = new JTextField(15);
        splashBox = new JCheckBox("Show the splash window");
        JButton saveButton = new JButton("Save");
        saveButton.setActionCommand("save");
        saveButton.addActionListener(this);
        formPanel.add(new JLabel("Admin server"), constraints);
        constraints.gridx = 1;
        formPanel.add(serverField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        formPanel.add(splashBox, constraints);
        constraints.gridx = 1;
        formPanel.add(saveButton, constraints);
        loadSettings();
    }

    @Override
    public void loadSettings() {
        serverField.setText(configStore.getString("manangeServer", AdminMain.manageServer));
        splashBox.setSelected(configStore.getBoolean("showSplash", true));
    }

    @Override
    public void saveSettings() {
        // The address is trimmed, and a blank field stores an empty string rather than the
        // default.
        configStore.setProperty("manangeServer", serverField.getText().trim());
        configStore.setBoolean("showSplash", splashBox.isSelected());
        // A false check only brings up the error dialog; the values stay set in configStore.
        if (!AdminMain.configWriter.check()) {
            JOptionPane.showMessageDialog(this, "Can't write \"" + AdminMain.configFile + "\".",
                    "Error message", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("save")) {
            saveSettings();
        }
    }
}
