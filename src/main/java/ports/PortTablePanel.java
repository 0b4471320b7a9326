/*
 * Keeps a table of listener endpoints (a port plus a protocol string) in step with the listener
 * list held by ClientSettings and with the multi-listener string on VpnSettingsPanel. Adding goes
 * through a modal form, and deleting works on the selected rows. Both paths update the table model
 * and the settings list, rebuild the string with Endpoint.formatEndpoints from the model rows, and
 * then fire a table change. On Windows XP or newer, adding, deleting and refreshing also open or
 * close Windows Firewall ports; the open cases ask the user first. The panel is a singleton that
 * only createInstance builds.
 */
package ports;

import pagination.CrudPanel;
import pagination.ObjectTableModel;

import i18n.Messages;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.FormPanel;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.gui.VpnMainFrame;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import app.net3.Endpoint;
import app.net3.FirewallRules;
import app.peer.UpnpMapper;

import features.FeatureFlags;

public class PortTablePanel extends CrudPanel {
    /**
     * Stays null until createInstance runs, so getInstance returns null before that.
     */
    private static PortTablePanel instance = null;

    public static PortTablePanel getInstance() {
        return PortTablePanel.instance;
    }

    /**
     * Only the first call's table is used; later calls ignore their argument and return the
     * existing panel.
     */
    public static PortTablePanel createInstance(final JTable table) {
        if (PortTablePanel.instance == null) {
            PortTablePanel.instance = new PortTablePanel(table);
        }
        return PortTablePanel.instance;
    }

    private PortTablePanel(final JTable table) {
        super(table);
        // Hidden because onModify does nothing.
        this.modifyButton.setVisible(false);
        if (OsDetector.isWindowsXpOrNewer()) {
            // The label is extended on Windows because onRefresh there also offers to open
            // firewall ports.
            this.refreshButton.setText(this.refreshButton.getText() + "/" + Messages.lookup("vpn", "checkPortsOnWindowsFirewall"));
        }
    }

    @Override
    public void onAdd() {
        // The form gets this panel's model so its OK handler can add the new row straight into the
        // table.
        final FormPanel formPanel = new PortAddDialog(this.model);
        formPanel.buildPanel();
        final JDialog dialog = new BaseDialog(formPanel);
        dialog.pack();
        // Making the dialog modal before showing it makes setVisible block until the dialog is
        // closed.
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The base refresh runs first, then the firewall prompt runs over the current listener
        // list.
        this.openFirewallPorts();
    }

    public void openFirewallPorts() {
        if (OsDetector.isWindowsXpOrNewer()) {
            // Option type 2 is OK_CANCEL_OPTION and a result of 0 is OK_OPTION, so any other
            // answer or closing the prompt opens nothing.
            final int choice = JOptionPane.showConfirmDialog(null, Messages.lookup("vpn", "openPortOnWindowsFirewall"), Messages.lookup("confirm"), 2);
            if (choice == 0) {
                // The raw list is cast element by element, so a non-Endpoint entry would throw
                // ClassCastException here.
                for (final Endpoint endpoint : (List<Endpoint>) (List) ClientSettings.getInstance().getListeners()) {
                    // Any protocol not starting with "UDP" or "L2TP" gets a TCP rule on its own port.
                    if (endpoint.getProtocol().startsWith("UDP") || endpoint.getProtocol().startsWith("L2TP")) {
                        FirewallRules.openFirewallPort(endpoint.getPort(), "UDP", Messages.lookup("about", "productName") + " Port", "");
                    }
                    else {
                        FirewallRules.openFirewallPort(endpoint.getPort(), "TCP", Messages.lookup("about", "productName") + " Port", "");
                    }
                    // L2TP/IPsec additionally needs the IKE and NAT-T ports
                    if (endpoint.getProtocol().startsWith("L2TP")) {
                        // Example: an L2TP(IPsec) listener on 1701 opens UDP 1701 from the first
                        // branch, then UDP 500 and UDP 4500.
                        FirewallRules.openFirewallPort(500, "UDP", Messages.lookup("about", "productName") + " Port", "");
                        FirewallRules.openFirewallPort(4500, "UDP", Messages.lookup("about", "productName") + " Port", "");
                    }
                }
            }
        }
    }

    /**
     * Left empty; its button is hidden in the constructor.
     */
    @Override
    public void onModify() {
    }

    @Override
    public void deleteSelected() {
        // JTable returns the selected indexes in ascending order, and they are used directly as
        // model row indexes.
        final int[] rows = this.table.getSelectedRows();
        if (rows.length <= 0) {
            return;
        }
        // The first pass only reads rows and updates the settings list and firewall; table rows
        // are removed later so the indexes stay valid here.
        for (int i = rows.length; i > 0; --i) {
            final Endpoint endpoint = (Endpoint) this.model.getRow(rows[i - 1]);
            // Removal from the settings list depends on Endpoint equality matching the stored
            // object.
            ClientSettings.getInstance().getListeners().remove(endpoint);
            if (OsDetector.isWindowsXpOrNewer()) {
                // UDP and L2TP listeners close UDP on their own port, TCP-prefixed ones close TCP;
                // the extra UDP 500 and 4500 opened for L2TP are not closed here.
                if (endpoint.getProtocol().startsWith("UDP") || endpoint.getProtocol().startsWith("L2TP")) {
                    FirewallRules.closeFirewallPort(endpoint.getPort(), "UDP", "");
                }
                if (endpoint.getProtocol().startsWith("TCP")) {
                    FirewallRules.closeFirewallPort(endpoint.getPort(), "TCP", "");
                }
            }
        }
        // Rows are removed from highest to lowest so that each removal cannot shift a lower index
        // still waiting. Example: for selection [2, 5], row 5 goes first, then row 2; removing
        // forward would make index 5 point at the former row 6.
        for (int i = rows.length; i > 0; --i) {
            this.model.removeRow(rows[i - 1]);
        }
        for (int i = rows.length; i > 0; --i) {}
        // The string is rebuilt from the model after removal, so it lists only the rows that
        // remain.
        final String value = Endpoint.formatEndpoints(this.model.getRows());
        VpnSettingsPanel.getInstance().setMultiListener(value);
        this.model.fireTableDataChanged();
    }

    /**
     * Form for adding one listener: a protocol combo whose choices depend on flags, and a port
     * field whose Document is swapped by protocol.
     */
    private class PortAddDialog extends OkCancelPanel {
        private ObjectTableModel owner;
        private JTextField portField;
        private JComboBox protocolCombo;
        /**
         * An unrestricted document used only to show the fixed L2TP ports.
         */
        private PlainDocument fixedPortDocument;
        /**
         * Built with bounds 1 and 65534; this is the document the user types ports into.
         */
        private Document rangePortDocument;

        public PortAddDialog(final ObjectTableModel owner) {
            this.portField = new JTextField();
            this.protocolCombo = new JComboBox();
            this.fixedPortDocument = new PlainDocument();
            this.rangePortDocument = new LongRangeDocument(false, 1L, 65534L);
            this.owner = owner;
            this.protocolCombo.removeAllItems();
            this.protocolCombo.addItem("UDP");
            // UDP(AES) is offered only when the system property enableAES is "true", in any case.
            if (System.getProperty("enableAES", "false").equalsIgnoreCase("true")) {
                this.protocolCombo.addItem("UDP(AES)");
            }
            if (FeatureFlags.getInstance().isTcpEnabled()) {
                this.protocolCombo.addItem("TCP");
            }
            if (FeatureFlags.getInstance().isTcpSslEnabled()) {
                this.protocolCombo.addItem("TCP(SSL/TLS)");
            }
            // L2TP(IPsec) is gated by the same flag as TCP(SSL/TLS).
            if (FeatureFlags.getInstance().isTcpSslEnabled()) {
                this.protocolCombo.addItem("L2TP(IPsec)");
            }
            // The handler reads the currently selected item, so the deselect and select events
            // fired by one change both lead to the same result.
            this.protocolCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    if (PortAddDialog.this.protocolCombo.getSelectedItem().toString().equalsIgnoreCase("L2TP(IPsec)")) {
                        // A separate document is swapped in so the fixed "500,4500" text never
                        // touches rangePortDocument. Switching back restores whatever port was
                        // typed before.
                        PortAddDialog.this.portField.setDocument(PortAddDialog.this.fixedPortDocument);
                        PortAddDialog.this.portField.setText("500,4500");
                        PortAddDialog.this.portField.setEnabled(false);
                    }
                    else {
                        PortAddDialog.this.portField.setEnabled(true);
                        PortAddDialog.this.portField.setDocument(PortAddDialog.this.rangePortDocument);
                    }
                }
            });
        }

        @Override
        public void buildPanel() {
            super.buildPanel();
            this.contentPanel.add(new JLabel(Messages.lookup("protocol")), this.constraints);
            // The local aliases the shared constraints object, so incrementing it moves the next
            // component right. The grid ends up as protocol label and combo on row 0, and port
            // label and field on row 1.
            final GridBagConstraints constraints = this.constraints;
            ++constraints.gridx;
            this.contentPanel.add(this.protocolCombo, this.constraints);
            this.constraints.gridx = 0;
            final GridBagConstraints constraints2 = this.constraints;
            ++constraints2.gridy;
            this.contentPanel.add(new JLabel(Messages.lookup("port")), this.constraints);
            final GridBagConstraints constraints3 = this.constraints;
            ++constraints3.gridx;
            this.contentPanel.add(this.portField, this.constraints);
            // The range document is installed before the default text so that 25000 goes into it.
            this.portField.setDocument(this.rangePortDocument);
            this.portField.setText("25000");
        }

        @Override
        protected void onOk() {
            int port = 0;
            // L2TP always stores port 1701; the field's "500,4500" text is never parsed.
            if (this.protocolCombo.getSelectedItem().equals("L2TP(IPsec)")) {
                port = 1701;
            }
            else {
                try {
                    // Empty or non-numeric text shows a warning and returns, so nothing is added
                    // and the form stays open.
                    port = Integer.parseInt(this.portField.getText());
                }
                catch (final NumberFormatException e) {
                    JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("port"), Messages.lookup("warning"), 2);
                    return;
                }
            }
            // The host is null and the protocol is the combo item's text, for example
            // "TCP(SSL/TLS)".
            final Endpoint endpoint = new Endpoint(null, port, this.protocolCombo.getSelectedItem() + "");
            final List listeners = ClientSettings.getInstance().getListeners();
            // Duplicates are detected by Endpoint equality against the settings list, not the
            // table.
            if (listeners.contains(endpoint)) {
                JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "listenerAlreadyExist"), Messages.lookup("warning"), 2);
                return;
            }
            // The order is model row, settings list, UPnP start, settings string, then table
            // refresh.
            this.owner.addRow(endpoint);
            listeners.add(endpoint);
            UpnpMapper.startIfEnabled();
            final String value = Endpoint.formatEndpoints(this.owner.getRows());
            VpnSettingsPanel.getInstance().setMultiListener(value);
            this.owner.fireTableDataChanged();
            // TCP(SSL/TLS) matches the TCP prefix and UDP(AES) the UDP prefix. L2TP opens only UDP
            // 500 and 4500 here, not its stored port 1701.
            if (OsDetector.isWindowsXpOrNewer()) {
                final int choice = JOptionPane.showConfirmDialog(null, Messages.lookup("vpn", "openPortOnWindowsFirewall"), Messages.lookup("confirm"), 2);
                if (choice == 0) {
                    if (endpoint.getProtocol().startsWith("TCP")) {
                        FirewallRules.openFirewallPort(endpoint.getPort(), "TCP", Messages.lookup("about", "productName") + " Port", "");
                    }
                    if (endpoint.getProtocol().startsWith("UDP")) {
                        FirewallRules.openFirewallPort(endpoint.getPort(), "UDP", Messages.lookup("about", "productName") + " Port", "");
                    }
                    if (endpoint.getProtocol().startsWith("L2TP")) {
                        FirewallRules.openFirewallPort(500, "UDP", Messages.lookup("about", "productName") + " Port", "");
                        FirewallRules.openFirewallPort(4500, "UDP", Messages.lookup("about", "productName") + " Port", "");
                    }
                }
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Closes the whole window containing this form after the base cancel handling.
            CommonUtils.windowOf(this).dispose();
        }
    }
}
