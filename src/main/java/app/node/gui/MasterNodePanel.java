/*
 * A dialog form that edits this node's cluster settings: type, name, the master and active flags,
 * public host and port, IP offset and maximum load. The constructor lays out label and field rows,
 * then initData fills each field from the shared SettingStore obtained from MessageNodeBase, using
 * defaults for missing keys. onOk writes every field back through saveSettings and closes the
 * window, while onCancel only closes it. The form's values come from and go to the settings store,
 * not the node passed in.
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
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import protocol.LoadBalanceInfo;

import pagination.ObjectTableModel;

import org.apache.log4j.Logger;

public class MasterNodePanel
    extends OkCancelPanel
    implements ItemListener {
    private static Logger logger = LogConfig.getLogger(LoadBalanceInfo.class);
    private LoadBalanceInfo node = null;
    private JTextField typeField = new JTextField();
    private JTextField nameField = new JTextField();
    private JCheckBox masterCheckBox = new JCheckBox();
    private JCheckBox activeCheckBox = new JCheckBox();
    private JTextField ipOffsetField = new JTextField();
    private JTextField maxLoadField = new JTextField();

    private JTextField publicIpField = new JTextField();
    private JTextField publicPortField = new JTextField();

    private SettingStore settings = null;
    private JTable table = null;
    private ObjectTableModel tableModel;

    /**
     * buildPanel must run before initData, since initData fills the fields that buildPanel places
     * on the form.
     */
    public MasterNodePanel(JTable table, LoadBalanceInfo node) {
        this.table = table;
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

        // Each row puts a label in column 0 and its field in column 1; a new row resets gridx to 0
        // and increments gridy on the shared constraints.
        constraints.gridx = 0;
        constraints.gridy++;
        this.contentPanel.add(new JLabel(Messages.lookup("name")),
                              constraints);
        constraints.gridx++;
        this.contentPanel.add(nameField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        this.contentPanel.add(new JLabel(Messages.lookup("cluster", "masterSvr")),
                              constraints);

        constraints.gridx++;
        contentPanel.add(masterCheckBox, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        this.contentPanel.add(new JLabel(Messages.lookup("cluster", "active")),
                              constraints);

        constraints.gridx++;
        contentPanel.add(activeCheckBox, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("vpn", "vpnServerHost")), constraints);
        constraints.gridx = 1;
        contentPanel.add(publicIpField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("vpn", "vpnServerPort")), constraints);
        constraints.gridx = 1;
        // The field's document is given the range 1 to 65534; the same kind of document bounds the
        // IP offset to 0–254 and the maximum load to 0–3000 below.
        publicPortField.setDocument(new LongRangeDocument(false, 1, 65534));
        contentPanel.add(publicPortField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        this.contentPanel.add(new JLabel(Messages.lookup("cluster", "ipoffset")),
                              constraints);

        constraints.gridx++;
        ipOffsetField.setDocument(new LongRangeDocument(false, 0, 254));
        contentPanel.add(ipOffsetField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("cluster", "maxLoad")), constraints);
        constraints.gridx = 1;
        maxLoadField.setDocument(new LongRangeDocument(false, 0, 3000));
        contentPanel.add(maxLoadField, constraints);
    }

    @Override
    public void initData() {
        // The store instance is kept in a field so that saveSettings writes to the same store it
        // was read from.
        settings = MessageNodeBase.getSettings();
        nameField.setText(settings.getString("nodeName"));
        // When a key is missing, these defaults apply: type VPN, both flags off, IP offset 0 and
        // maximum load 1000.
        typeField.setText(settings.getStringOr("type", "VPN"));
        activeCheckBox.setSelected(settings.getBoolean("active", false));
        masterCheckBox.setSelected(settings.getBoolean("master", false));
        ipOffsetField.setText(settings.getStringOr("ipAddressOffset", "0"));
        maxLoadField.setText(settings.getStringOr("maxLoad", "1000"));

        // publicIP and publicPort are read with getString and no default, unlike the keys above.
        publicIpField.setText(settings.getString("publicIP"));
        publicPortField.setText(settings.getString("publicPort"));
        refreshState();
    }

    private void refreshState() {
    }

    @Override
    protected void onCancel() {
        // Closes the enclosing window without writing anything back.
        CommonUtils.windowOf(this).dispose();
    }

    @Override
    public void onOk() {
        // An exception from saving is swallowed and leaves the window open, so a failure partway
        // can leave some keys written; on success the window closes.
        try {
            saveSettings();
            CommonUtils.windowOf(this).dispose();
        }
        catch (Exception ex) {
            // on failure the dialog simply stays open
        }
    }

    private void saveSettings() {

        // Flags are stored as booleans and everything else as trimmed text, so the numeric fields
        // are saved as strings, for example ipAddressOffset as "12".
        settings.setFlag("master", masterCheckBox.isSelected());
        settings.setFlag("active", activeCheckBox.isSelected());

        // Values are trimmed but not checked here; their ranges come only from the field documents
        // set in buildPanel.
        settings.setString("ipAddressOffset", ipOffsetField.getText().trim());
        settings.setString("nodeName", nameField.getText().trim());
        settings.setString("maxLoad", maxLoadField.getText().trim());
        settings.setString("type", typeField.getText().trim());
        settings.setString("publicIP", publicIpField.getText().trim());
        settings.setString("publicPort", publicPortField.getText().trim());

    }

    public void itemStateChanged(ItemEvent e) {
        refreshState();
    }

    private boolean isChanged() {
        return false;
    }

}
