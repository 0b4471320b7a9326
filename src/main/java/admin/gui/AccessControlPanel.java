/*
 * Shows and stores the access-control settings of a proxy: a pair of exclusive permit/deny radio
 * buttons, a read-only text area listing restricted client addresses, and buttons to edit them.
 * buildPanel creates the widgets and places them on the inherited formPanel grid, loadSettings
 * fills them from configStore, and saveSettings writes back the deny mode. The client edit button
 * opens a modal ConfigDialog holding an AccessListPanel for the restrictedAccess key, and when
 * that dialog closes the panel reloads its settings. buildPanel must run before loadSettings,
 * because loadSettings uses the widgets it creates.
 */
package admin.gui;

import com.elviro.common.CommonUtils;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AccessControlPanel extends ProxyPanelBase {
    JCheckBox enableSecurityBox = null;
    JRadioButton denyRadio = null;
    JRadioButton permitRadio = null;
    ButtonGroup accessGroup = null;
    JLabel clientAccessLabel = null;
    JScrollPane scrollPane = null;
    JTextArea accessTextArea = null;
    JButton editClientButton = null;
    JLabel hostAccessLabel = null;
    JButton editHostButton = null;

    public AccessControlPanel() {
        super();
    }

    @Override
    void initLayout() throws Exception {
        super.initLayout();
    }

    @Override
    public void buildPanel() {
        super.buildPanel();
        // Putting both radios in one ButtonGroup lets at most one of them be selected at a time.
        ButtonGroup group = new ButtonGroup();
        //----------------------------------------------------------------------
        enableSecurityBox = new JCheckBox("Enable security");

        //----------------------------------------------------------------------
        denyRadio = new JRadioButton("Deny following address");
        permitRadio = new JRadioButton("Permit following address");
        group.add(denyRadio);
        group.add(permitRadio);

        //----------------------------------------------------------------------
        clientAccessLabel = new JLabel("Client access control");
        editClientButton = new JButton("Edit following address");
        // actionPerformed recognises this button by this command string, not by the button object.
        editClientButton.setActionCommand("clientAccessControlEdit");
        editClientButton.addActionListener(this);
        accessTextArea = new JTextArea();
        accessTextArea.setLineWrap(true);
        scrollPane = new javax.swing.JScrollPane();
        scrollPane.getViewport().add(accessTextArea, null);
        // The list is only displayed here, and changes to it go through the edit dialog.
        accessTextArea.setEditable(false);

        //----------------------------------------------------------------------
        hostAccessLabel = new JLabel("Host access control");
        editHostButton = new JButton("Edit");

        //----------------------------------------------------------------------
        formPanel.add(permitRadio, constraints);
        constraints.gridx = 1;
        formPanel.add(denyRadio, constraints);

        //----------------------------------------------------------------------
        constraints.gridx = 0;
        constraints.gridy++;
        formPanel.add(clientAccessLabel, constraints);
        constraints.gridx++;
        formPanel.add(editClientButton, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        // The address list spans both columns, and the width goes back to 1 so later cells are
        // single-column again.
        constraints.gridwidth = 2;
        formPanel.add(accessTextArea, constraints);
        constraints.gridwidth = 1;

        //----------------------------------------------------------------------
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridy++;
        constraints.gridx = 0;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        permitRadio.setSelected(configStore.getBoolean("denyMode", true));
        denyRadio.setSelected(!configStore.getBoolean("denyMode", false));
        // A missing restrictedAccess value shows as an empty area.
        accessTextArea.setText(configStore.getString("restrictedAccess", ""));
        // The listen-address field is editable only while listenAddrMode is off, and the checkbox
        // mirrors that mode; both default to on.
        listenAddrField.setEnabled(!configStore.getBoolean("listenAddrMode", true));
        listenAddrBox.setSelected(configStore.getBoolean("listenAddrMode", true));
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // Only the deny-mode flag is written here, taken from permitRadio, and the text area
        // content is not saved by this method.
        configStore.setBoolean("denyMode", permitRadio.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        if (e.getActionCommand().equals("clientAccessControlEdit")) {
            AccessListPanel alp = new AccessListPanel("restrictedAccess");
            Container parent = null;
            boolean isDlg = false;
            // 向上查找承载本面板的窗口
            while (true) {
                if (parent == null) {
                    parent = this.getParent();
                }
                if (parent instanceof Frame) {
                    break;
                }
                if (parent instanceof Dialog) {
                    isDlg = true;
                    break;
                }
                parent = parent.getParent();
            }
            Object dialog = null;
            if (!isDlg) {
                dialog = new ConfigDialog((Frame)parent, "Access config", true,
                                          alp, configStore);
            } else {
                dialog = new ConfigDialog((Dialog)parent, "Access config", true,
                                          alp, configStore);
            }
            // The dialog is modal, so setVisible blocks until the user closes it, and only then
            // does loadSettings refresh the panel from configStore.
            CommonUtils.centerWindow((ConfigDialog) dialog);
            ((ConfigDialog) dialog).setVisible(true);
            this.loadSettings();
            return;
        }
    }

    /**
     * Runs the panel on its own in a frame that exits the JVM when closed.
     */
    public static void main(String[] args) {
        showInFrame(new AccessControlPanel());
    }

}
