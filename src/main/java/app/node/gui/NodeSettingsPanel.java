/*
 * A dialog form for the load-balancer node's settings: a read-only type, the name, the public port
 * and a policy chosen from three entries. initData reads these values from the shared SettingStore
 * obtained from MessageNodeBase. onOk writes them back through saveSettings and closes the window,
 * while onCancel closes it without saving.
 */
package app.node.gui;

import app.logging.LogConfig;
import app.settings.SettingStore;

import cluster.MessageNodeBase;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.OkCancelPanel;

import i18n.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import protocol.LoadBalanceInfo;

import org.apache.log4j.Logger;

public class NodeSettingsPanel
    extends OkCancelPanel
    implements ItemListener {
    private static Logger logger = LogConfig.getLogger(LoadBalanceInfo.class);

    private LoadBalanceInfo node = null;
    private JTextField typeField = new JTextField();
    private JTextField nameField = new JTextField();
    private JCheckBox masterCheckBox = new JCheckBox();
    private JCheckBox optionCheckBox = new JCheckBox();
    private JTextField extraField = new JTextField();
    private JTextField extraField2 = new JTextField();

    private JTextField hostField = new JTextField();
    private JTextField publicPortField = new JTextField();

    private JComboBox policyCombo = new JComboBox();

    private SettingStore settings = null;

    public NodeSettingsPanel(LoadBalanceInfo node) {
        this.node = node;
        buildPanel();
        initData();
    }

    @Override
    public void buildPanel() {
        super.buildPanel();
        this.contentPanel.add(new JLabel(Messages.lookup("type")),
                              constraints);
        constraints.gridx++;
        this.contentPanel.add(typeField, constraints);
        // The type is shown but cannot be edited, yet saveSettings still writes its text back.
        typeField.setEditable(false);

        constraints.gridx = 0;
        constraints.gridy++;
        this.contentPanel.add(new JLabel(Messages.lookup("name")),
                              constraints);
        constraints.gridx++;
        this.contentPanel.add(nameField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        this.contentPanel.add(new JLabel(Messages.lookup("cluster", "vpnServerLoadBPort")), constraints);
        constraints.gridx = 1;
        // The port is entered through a document bounded to 1–65534.
        publicPortField.setDocument(new LongRangeDocument(false, 1, 65534));
        contentPanel.add(publicPortField, constraints);

        //policy
        constraints.gridx = 0;
        constraints.gridy++;
        // This label is a fixed string rather than a Messages lookup.
        this.contentPanel.add(new JLabel("Policy"),
                              constraints);
        constraints.gridx = 1;
        contentPanel.add(policyCombo, constraints);

    }

    @Override
    public void initData() {
        settings = MessageNodeBase.getSettings();
        nameField.setText(settings.getString("nodeName"));
        // When a key is missing, these defaults apply: type LBS, port 24999 and policy index 0.
        typeField.setText(settings.getStringOr("type", "LBS"));
        masterCheckBox.setSelected(settings.getBoolean("master", false));
        // The int becomes text by string concatenation; for example, 24999 becomes "24999".
        publicPortField.setText("" + settings.getInt("publicPort", 24999));

        // The items are cleared first so that a repeated initData does not duplicate them; their
        // order defines the stored index: 0 Load Balancing, 1 One By One, 2 Client Prefer.
        policyCombo.removeAllItems();
        policyCombo.addItem("Load Balancing");
        policyCombo.addItem("One By One");
        policyCombo.addItem("Client Prefer");
        // A stored index below -1 or above 2 makes setSelectedIndex throw
        // IllegalArgumentException.
        policyCombo.setSelectedIndex(settings.getInt("loadbPolicy", 0));
        refreshState();
    }

    private void refreshState() {
    }

    @Override
    protected void onCancel() {
        CommonUtils.windowOf(this).dispose();
    }

    @Override
    public void onOk() {
        try {
            // An exception while saving is swallowed, and the window stays open.
            saveSettings();
            CommonUtils.windowOf(this).dispose();
        }
        catch (Exception ex) {
            // on failure the dialog simply stays open
        }
    }

    private void saveSettings() {

        settings.setFlag("master", masterCheckBox.isSelected());
        settings.setString("nodeName", nameField.getText().trim());
        settings.setString("type", typeField.getText().trim());
        settings.setString("publicPort", publicPortField.getText().trim());
        // The policy is stored as the selected index in text form, for example "2" for Client
        // Prefer, matching the index initData selects.
        settings.setString("loadbPolicy", policyCombo.getSelectedIndex() + "");

    }

    public void itemStateChanged(ItemEvent e) {
        refreshState();
    }

    private boolean isChanged() {
        return false;
    }

}
