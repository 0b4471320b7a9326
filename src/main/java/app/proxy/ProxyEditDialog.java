/*
 * Swing form that creates or edits one proxy instance and writes it to the application
 * configuration. The constructor builds the layout, then initData fills the type list and copies
 * the proxy's values into the fields. Changes to the type combo reach itemStateChanged, which
 * updates the proxy's type, fills defaults for an unsaved proxy and refreshes which fields are
 * usable. On OK, onOk copies the fields into the proxy, and saveConfig stores its attributes under
 * a key built from type and index, reloads instances and updates the shared table model. A proxy
 * counts as unsaved while its index is negative.
 */
package app.proxy;

import app.logging.LogConfig;

import config.AppLifecycle;

import i18n.Messages;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.DialogUtils;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.VpnMainFrame;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import app.server.AccessControlServer;
import pagination.ObjectTableModel;

/**
 * Serves as the ItemListener for the type combo only; the listen-all checkbox has its own
 * anonymous listener.
 */
public class ProxyEditDialog extends OkCancelPanel
                             implements ItemListener {
    private static Logger logger = LogConfig.getLogger(ProxyInstance.class);

    /**
     * Proxy being edited. After the constructor it is never null, because a fresh instance
     * replaces a null argument, and onOk changes it in place.
     */
    private ProxyInstance proxy = null;
    private JTextField nameField = new JTextField();
    private JComboBox typeCombo = new JComboBox();
    private JTextField instanceIndexField = new JTextField();
    private JTextField listenPortField = new JTextField();
    private JTextField listenAddrField = new JTextField(); // used to listen
    private JTextField remoteHostField = new JTextField();
    private JTextField remotePortField = new JTextField();

    private JLabel authLabel = null;
    private JCheckBox needAuthBox = new JCheckBox();
    private JCheckBox startWithVpnBox = new JCheckBox();
    private JCheckBox listenAllBox = new JCheckBox();
    private JTable table = null;
    /**
     * Table model cast from the given table; saveConfig appends new proxies to it and fires a data
     * change.
     */
    private ObjectTableModel model;

    /**
     * Constructor
     */
    public ProxyEditDialog(JTable table, ProxyInstance proxy) {
        this.table = table;
        // The table's model must be an ObjectTableModel, or this cast throws ClassCastException.
        this.model = (ObjectTableModel) table.getModel();
        if (proxy == null) {
            setName(Messages.lookup("create") + " "
                    + Messages.lookup("proxy", "proxyServer"));
        } else {
            setName(Messages.lookup("edit") + " " + proxy.getName());
        }

        // create an empty one
        if (proxy == null) {
            proxy = new ProxyInstance();
        }

        // Assigned after the null substitution so that buildPanel and initData always work on a
        // proxy.
        this.proxy = proxy;
        buildPanel();
        initData();
    }

    @Override
    public void buildPanel() {
        // Each row below puts its label in column 0 and its field in column 1, then resets gridx
        // and moves gridy down, so the order of these blocks is the order on screen.
        super.buildPanel();
        contentPanel.add(new JLabel(Messages.lookup("type")), constraints);
        constraints.gridx++;
        contentPanel.add(typeCombo, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(
            new JLabel(Messages.lookup("proxy", "instanceIndex")), constraints);
        constraints.gridx++;
        contentPanel.add(this.instanceIndexField, constraints);
        // The index is assigned by saveConfig and is never typed by the user.
        this.instanceIndexField.setEditable(false);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("name")), constraints);
        constraints.gridx++;
        contentPanel.add(this.nameField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("listenPort")), constraints);
        constraints.gridx++;
        // Port text goes through a LongRangeDocument built with bounds 1 and 65534; onOk still
        // parses it with readInteger.
        this.listenPortField.setDocument(new LongRangeDocument(false, 1, 65534));
        contentPanel.add(this.listenPortField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(
            new JLabel(Messages.lookup("proxy", "listenAllLocalAddress")), constraints);
        constraints.gridx++;
        contentPanel.add(this.listenAllBox, constraints);
        // Listening on every address makes the address list irrelevant, so the field is disabled
        // while the box is checked; initData sets the same state directly for saved proxies.
        this.listenAllBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                JCheckBox cb = (JCheckBox) event.getSource();
                listenAddrField.setEnabled(!cb.isSelected());
            }
        });

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("listenAddr")), constraints);
        constraints.gridx++;
        // Tooltip shows the expected form: several addresses separated by semicolons.
        this.listenAddrField.setToolTipText("x.x.x.x;y.y.y.y");
        contentPanel.add(this.listenAddrField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("remoteHost")), constraints);
        constraints.gridx++;
        contentPanel.add(this.remoteHostField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("remotePort")), constraints);
        constraints.gridx++;
        this.remotePortField.setDocument(new LongRangeDocument(false, 1, 65534));
        contentPanel.add(this.remotePortField, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        this.authLabel = new JLabel(Messages.lookup("proxy", "requireAuth"));
        contentPanel.add(this.authLabel, constraints);
        constraints.gridx++;
        contentPanel.add(this.needAuthBox, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("proxy", "startWithVPNX")), constraints);
        constraints.gridx++;
        contentPanel.add(this.startWithVpnBox, constraints);
    }

    @Override
    public void initData() {
        // Combo positions double as type codes: setTypeByCode takes the selected index and
        // getTypeCode picks the index to select, so inserting or reordering items changes which
        // type is stored.
        typeCombo.removeAllItems();
        typeCombo.addItem(Messages.lookup("proxy", "webProxy"));
        typeCombo.addItem(Messages.lookup("proxy", "tcpTrans"));
        typeCombo.addItem(Messages.lookup("proxy", "udpTrans"));
        typeCombo.addItem(Messages.lookup("proxy", "dnsProxy"));
        typeCombo.addItem(Messages.lookup("proxy", "socks"));
        typeCombo.addItem(Messages.lookup("proxy", "ftpProxy"));
        typeCombo.addItem(Messages.lookup("proxy", "telnetProxy"));
        typeCombo.addItem("POP3");
        // Registered only after the items are added, so filling the list does not reach
        // itemStateChanged; the setSelectedIndex call below can reach it when it changes the
        // selection.
        typeCombo.addItemListener(this);

        if (proxy != null) {
            nameField.setText(proxy.getName());

            // A saved proxy shows all stored values; a new one fills only name and listen address
            // here, and itemStateChanged supplies defaults when the type changes.
            if (!isNewProxy()) {
                instanceIndexField.setText("" + proxy.getIndex());
                listenPortField.setText("" + proxy.getListenPort());
                remoteHostField.setText(proxy.getRemoteHost());
                remotePortField.setText("" + proxy.getRemotePort());
                listenAddrField.setEnabled(!proxy.isListenAllAddr());
                listenAllBox.setSelected(proxy.isListenAllAddr());
            }
            listenAddrField.setText(proxy.getListenAddr());
            typeCombo.setSelectedIndex(proxy.getTypeCode());

            // The type is part of the configuration key built in saveConfig, so it is locked once
            // the proxy has an index.
            if (proxy.getIndex() >= 0)
                typeCombo.setEnabled(false);
        }

        // Auto-start is kept by AppLifecycle per instance id rather than on the proxy, so the
        // checkbox is read from there.
        if(null != proxy &&
                AppLifecycle.isAutoStart(proxy.getInstanceId())){
            startWithVpnBox.setSelected(true);
        } else {
            startWithVpnBox.setSelected(false);
        }

        needAuthBox.setSelected(proxy.isNeedAuth());
        updateFieldStates();
    }

    /**
     * Update field states (enable and disable)
     */
    private void updateFieldStates() {
        // Types containing http, socks or pop3 use no remote host or port, so those fields are
        // disabled. The auth row shows only for types containing http or socks but not pop3. For
        // example, a pop3 type disables both remote fields and hides auth, while any other type
        // enables the remote fields and hides auth.
        if(null == proxy) {
            return;
        }

        if(proxy.getType().indexOf("http") >= 0
                || proxy.getType().indexOf("socks") >= 0
                || proxy.getType().indexOf("pop3") >= 0) {
            remoteHostField.setEnabled(false);
            remotePortField.setEnabled(false);
            if(proxy.getType().indexOf("pop3") >= 0) {
                authLabel.setVisible(false);
                needAuthBox.setVisible(false);
            } else {
                authLabel.setVisible(true);
                needAuthBox.setVisible(true);
            }
        } else {
            remoteHostField.setEnabled(true);
            remotePortField.setEnabled(true);
            authLabel.setVisible(false);
            needAuthBox.setVisible(false);
        }
    }

    /**
     * Triggered on cancel
     */
    @Override
    protected void onCancel() {
        // Disposing the enclosing window closes the modal dialog, which lets the blocking
        // setVisible call in ProxyListPanel return.
        CommonUtils.windowOf(this).dispose();
    }

    /**
     * User click OK
     */
    @Override
    public void onOk() {
        if(null == proxy) {
            proxy = new ProxyInstance();
        }

        // If any step throws, the method returns without disposing, so the dialog stays open;
        // fields already set on the proxy before the failure keep their new values.
        try {
            proxy.setTypeByCode(typeCombo.getSelectedIndex());
            proxy.setName(nameField.getText().trim());

            proxy.setListenPort(DialogUtils.readInteger(listenPortField.getText(),
                    Messages.lookup("listenPort"), ""));
            proxy.setListenAddr(listenAddrField.getText().trim());
            // Remote host and port are read only for types containing neither http nor socks; for
            // those two types the proxy keeps its previous remote values.
            if(proxy.getType().indexOf("http") < 0
                    && proxy.getType().indexOf("socks")< 0 ) {
                proxy.setRemotePort(DialogUtils.readInteger(remotePortField.getText(),
                        Messages.lookup("remotePort"), ""));
                proxy.setRemoteHost(remoteHostField.getText().trim());
            }
            proxy.setListenAllAddr(listenAllBox.isSelected());
            proxy.setNeedAuth(needAuthBox.isSelected());

            saveConfig();
            CommonUtils.windowOf(this).dispose();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Save config
     * If it is success, refresh the table
     */
    private void saveConfig() {
        try {
            int index = proxy.getIndex();
            // Recorded before an index is assigned, so a new proxy is added to the table model
            // once, at the end.
            boolean indexExisted = index >= 0;
            if (index < 0) {
                // find a new index
                index = AppLifecycle.nextIndex(proxy.getType());
                // Writing the index back makes isNewProxy false, which locks the type the next
                // time the proxy is edited.
                proxy.setIndex(index);
            }

            // Configuration key; for example, type T with index 3 gives T(3). deleteSelected in
            // ProxyListPanel builds the same key.
            String instanceId = proxy.getType() + "(" + index + ")";

            AppLifecycle.setAttribute(instanceId, "serverName", proxy.getName());
            AppLifecycle.setAttribute(instanceId, "listenPort", "" + proxy.getListenPort());
            AppLifecycle.setAttribute(instanceId, "listenAddr", proxy.getListenAddr());

            if(proxy.getType().indexOf("http") < 0
                    && proxy.getType().indexOf("socks") < 0 ) {
                AppLifecycle.setAttribute(instanceId, "remoteHost", proxy.getRemoteHost());
                AppLifecycle.setAttribute(instanceId, "remotePort", ""
                        + proxy.getRemotePort());
            } else {
                // http and socks proxies take no remote settings, so none are left stored under
                // the key.
                AppLifecycle.removeAttribute(instanceId, "remoteHost");
                AppLifecycle.removeAttribute(instanceId, "remotePort");
            }

            // Stored as 1 when listening on all addresses and 0 when using the listed ones.
            AppLifecycle.setAttribute(instanceId, "listenAddrMode", proxy.isListenAllAddr()?"1":"0");

            if(proxy.getType().indexOf("http")>=0 ||  proxy.getType().indexOf("socks") >=0){
            	AppLifecycle.setAttribute(instanceId, "needAuth", proxy.isNeedAuth()?"true":"false");

            	//Whether authorization is necessary
                AccessControlServer server = (AccessControlServer) AppLifecycle.getServer(instanceId);
                // A null server is skipped. A non-null one receives the new auth setting directly,
                // in addition to the stored attribute.
                if (server != null)
                    server.setNeedAuth(proxy.isNeedAuth());
            }
            /** whether start with vpn client */
            if(startWithVpnBox.isSelected()){
                AppLifecycle.addAutoStart(instanceId);
            } else {
                AppLifecycle.removeAutoStart(instanceId);
            }

            // The configuration is saved first, then instances are reloaded, then the table model
            // is updated.
            AppLifecycle.save();

            ProxyInstance.loadInstances(); // reload all configs

            if (!indexExisted) {
                model.addRow(proxy);
            }

            // updates UI
            model.fireTableDataChanged();
        } catch (Exception e) {
            // Any error stops the remaining steps and is shown in a message dialog instead of
            // being rethrown.
            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                    "Save proxy configuration error,please see the log",
                    Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    /**
     * Process the drop down change
     */
    public void itemStateChanged(ItemEvent event) {
        // The type is set on the proxy first because updateFieldStates and getDefaultPort read it.
        // JComboBox fires this for both the deselected and the selected item, so the body runs
        // twice per change and sets the same values each time.
        proxy.setTypeByCode(typeCombo.getSelectedIndex());

        // Only unsaved proxies get defaults: the combo label as name, the local bound host
        // address, and the type's default port for both ports. Saved proxies cannot reach here
        // with a new type, since their combo is disabled.
        if (isNewProxy()) {
            nameField.setText(typeCombo.getSelectedItem() + "");
            listenAddrField.setText(PeerInfo.getLocalInfo()
                            .getBoundHostAddress());
            listenPortField.setText(proxy.getDefaultPort() + "");
            remotePortField.setText(proxy.getDefaultPort() + "");
        }

        updateFieldStates();
    }

    private boolean isNewProxy() {
        // A negative index means the proxy was never saved; saveConfig assigns a real one.
        return proxy.getIndex() < 0;
    }
}
