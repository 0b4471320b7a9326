/*
 * Add, modify and delete actions for the client route table. Add and modify open a modal dialog
 * holding a RouteEditPanel, whose onOk validates the entry and updates both the table model and
 * the ClientSettings route list. Delete removes rows from the list and then from the model. After
 * each change the config string built from the model rows is passed to NatSettingsPanel, which
 * saves it only when its own apply runs.
 */
package net.callaria;

import pagination.CrudPanel;
import pagination.ObjectTableModel;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.gui.VpnMainFrame;

import app.net3.NetUtils;

import app.fenbenia.Ipv4AddressFieldAdapter;

import i18n.Messages;

import net.soltezo.RouteEntry;

import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class RouteTableActions extends CrudPanel {

    public RouteTableActions(JTable table) {
        // The table is handed to CrudPanel, which provides the table and model fields used below.
        super(table);
    }

    @Override
    public void onAdd() {
        // No route is set, so the fields keep the defaults from the constructor and the metric of
        // 20 from buildPanel.
        RouteEditPanel panel = new RouteEditPanel(model);
        panel.buildPanel();

        JDialog dialog = new BaseDialog(panel);
        dialog.setSize(300, 258);
        dialog.setModal(true);

        // The dialog is modal, so this call blocks until it is closed.
        dialog.setVisible(true);
    }

    @Override
    public void onModify() {
        // Only the first selected row is edited when several are selected.
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length <= 0) {
            return;
        }

        RouteEntry route = (RouteEntry) model.getRow(selectedRows[0]);
        RouteEditPanel panel = new RouteEditPanel(model);
        panel.buildPanel();
        // The route must be set before initData so its values replace the defaults; the metric
        // text also overrides the "20" set in buildPanel.
        panel.setRoute(route);
        panel.initData();
        // In editing mode onOk changes this route object in place instead of adding a new one.
        panel.setEditing(true);
        JDialog dialog = new BaseDialog(panel);
        dialog.setSize(300, 258);
        dialog.setModal(true);

        dialog.setVisible(true);
    }

    @Override
    public void deleteSelected() {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length <= 0) {
            return;
        }

        // first, delete from stored list
        for (int i = selectedRows.length; i > 0; i--) {
            RouteEntry route = (RouteEntry) model.getRow(selectedRows[i - 1]);
            List<RouteEntry> list = ClientSettings.getInstance().getClientRoutes();
            list.remove(route);
        }

        // then, delete from table model
        for (int i = selectedRows.length; i > 0; i--) {
            model.removeRow(selectedRows[i - 1]);
        }
        // update the route string to be saved
        String routeString = RouteEntry.toConfigString(model.getRows());

        NatSettingsPanel.getInstance().setSelectedRoute(routeString);
        model.fireTableDataChanged();
    }

    private class RouteEditPanel extends OkCancelPanel {

        /**
         * The same model the table shows, so rows added here appear in the table.
         */
        private ObjectTableModel routeTableModel;
        private Ipv4AddressFieldAdapter netmaskField = new Ipv4AddressFieldAdapter();
        private Ipv4AddressFieldAdapter networkField = new Ipv4AddressFieldAdapter();
        private Ipv4AddressFieldAdapter gatewayField = new Ipv4AddressFieldAdapter();
        private JTextField metricField = new JTextField();
        private boolean editing = false;
        private RouteEntry route = null;

        public RouteEditPanel(ObjectTableModel model) {
            this.routeTableModel = model;
            // The network defaults to the network part of the local virtual address under the
            // virtual netmask.
            networkField.setAddressLegacy(NetUtils.networkAddress(ConfigManager.getValueOrDefault("localVirtualAddress", "192.168.137.1"),
                    ConfigManager.getValueOrDefault("virtualNetworkMask", "255.255.255.0")));
            netmaskField.setAddressLegacy(ConfigManager.getValueOrDefault("virtualNetworkMask", "255.255.255.0"));
            if (ConfigManager.getBoolean("useBridge", false)) {
                // In bridge mode the gateway is the bridge address, falling back to the local
                // virtual address when that key is missing.
                gatewayField.setAddressLegacy(ConfigManager.getValueOrDefault("bridgeAddress", ConfigManager.getValueOrDefault("localVirtualAddress", "192.168.137.1")));
            } else {
                gatewayField.setAddressLegacy(ConfigManager.getValueOrDefault("localVirtualAddress", "192.168.137.1"));
            }
        }

        @Override
        public void buildPanel() {
            super.buildPanel();
            contentPanel.add(new JLabel(Messages.lookup("network")), constraints);
            constraints.gridx++;
            contentPanel.add(networkField, constraints);

            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel(Messages.lookup("netmask")), constraints);
            constraints.gridx++;
            contentPanel.add(netmaskField, constraints);

            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel(Messages.lookup("gateway")), constraints);
            constraints.gridx++;
            contentPanel.add(gatewayField, constraints);

            constraints.gridx = 0;
            constraints.gridy++;
            contentPanel.add(new JLabel("Metric"), constraints);
            constraints.gridx++;
            contentPanel.add(metricField, constraints);
            // Limits the metric to 0..65534; the text is set after the document is installed,
            // because setDocument replaces any earlier content.
            LongRangeDocument doc = new LongRangeDocument(false, 0L, 65534L);
            metricField.setDocument(doc);
            metricField.setText("20");
        }

        @Override
        public void initData() {
            super.initData();

            if (route != null) {
                netmaskField.setAddressLegacy(route.getNetmask());
                networkField.setAddressLegacy(route.getNetwork());
                gatewayField.setAddressLegacy(route.getGateway());
                metricField.setText(route.getMetric() + "");
            }
        }

        @Override
        protected void onOk() {
            String metricStr = metricField.getText().trim();
            // An empty metric is taken as 0.
            int metric = Integer.parseInt(metricStr.equals("") ? "0" : metricStr);

            // a network with host bits set under its netmask is taken as a host, which needs a /32 netmask
            if (!networkField.getAddress2().equals(NetUtils.networkAddress(networkField.getAddress2(), netmaskField.getAddress2()))
                    && !netmaskField.getAddress2().equals("255.255.255.255")) {
                JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "hostNetmaskWarning"), Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
                netmaskField.setAddressLegacy("255.255.255.255");
                return;
            }

            RouteEntry route = null;
            if (!editing) {
                route = new RouteEntry(networkField.getAddress2(), netmaskField.getAddress2(), gatewayField.getAddress2(), metric);
            } else {
                // The route object is mutated directly, so any collection holding it sees the
                // change without being updated.
                route = this.route;
                route.setNetwork(networkField.getAddress2());
                route.setNetmask(netmaskField.getAddress2());
                route.setGateway(gatewayField.getAddress2());
                route.setMetric(metric);
            }

            List<RouteEntry> list = ClientSettings.getInstance().getClientRoutes();
            // The duplicate check uses RouteEntry equality and is done only for new routes.
            if (!editing && list.contains(route)) {
                JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "routeAlreadyExist"), Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // add to list if new
            if (!editing) {
                // A new route goes into both the table model and the stored list so that they
                // match.
                routeTableModel.addRow(route);
                list.add(route);
            }

            // Built from the model rows, so the string reflects the table as currently shown.
            String routeString = RouteEntry.toConfigString(routeTableModel.getRows());
            NatSettingsPanel.getInstance().setSelectedRoute(routeString);
            routeTableModel.fireTableDataChanged();
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Closes the dialog window that contains this panel.
            Window window = CommonUtils.windowOf(this);
            window.dispose();
        }

        public boolean isEditing() {
            return editing;
        }

        public void setEditing(boolean editing) {
            this.editing = editing;
        }

        public RouteEntry getRoute() {
            return route;
        }

        public void setRoute(RouteEntry route) {
            this.route = route;
        }
    }

}
