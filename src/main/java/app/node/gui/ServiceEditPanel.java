/*
 * A dialog form for editing a service node's name and listen port, with a type combo. The
 * constructor replaces a null node with a new LoadBalanceInfo, names the panel after the node,
 * lays out the rows and copies the name and port into the fields. onOk writes the trimmed name and
 * the parsed port back onto that same node object and closes the window; a failure leaves the
 * window open.
 */
package app.node.gui;

import app.logging.LogConfig;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.DialogUtils;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.common.ui.OkCancelPanel;

import i18n.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import protocol.LoadBalanceInfo;

import pagination.ObjectTableModel;

import org.apache.log4j.Logger;

public class ServiceEditPanel
    extends OkCancelPanel
    implements ItemListener {
    private static Logger logger = LogConfig.getLogger(LoadBalanceInfo.class);
    private LoadBalanceInfo node = null;

    private JTextField nameField = new JTextField();
    private JTextField extraField = new JTextField();
    private JComboBox typeCombo = new JComboBox();
    private JTextField listenPortField = new JTextField();

    private JTable table = null;
    private ObjectTableModel tableModel;

    public ServiceEditPanel(JTable table, LoadBalanceInfo node) {
        this.table = table;
        // The table's model must be an ObjectTableModel, or this cast throws ClassCastException.
        tableModel = (ObjectTableModel) table.getModel();
        // A null argument becomes a fresh LoadBalanceInfo, so the field is set before initData
        // reads it.
        if (node == null) {
            node = new LoadBalanceInfo();
        }
        // The panel's name is the localized edit text, a space and the node's name.
        this.setName(Messages.lookup("edit") + " " + node.getName());
        this.node = node;
        buildPanel();
        initData();
    }

    @Override
    public void buildPanel() {
        super.buildPanel();

        //type
        contentPanel.add(new JLabel(Messages.lookup("type")), constraints);
        constraints.gridx++;
        contentPanel.add(typeCombo, constraints);

        //node name
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("name")), constraints);
        constraints.gridx++;
        contentPanel.add(nameField, constraints);

        //listen port
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(Messages.lookup("listenPort")), constraints);
        constraints.gridx++;
        // The port is entered through a document bounded to 1–65534.
        listenPortField.setDocument(new LongRangeDocument(false, 1, 65534));
        contentPanel.add(listenPortField, constraints);
    }

    @Override
    public void initData() {
        // The combo is emptied and gets no items here, and this panel listens to its item changes.
        this.typeCombo.removeAllItems();
        typeCombo.addItemListener(this);

        if (node != null) {
            this.nameField.setText(node.getName());
            this.listenPortField.setText(String.valueOf(node.getListenPort()));
            if (isChanged()) {

            }
        }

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
        if (node == null) {
            node = new LoadBalanceInfo();
        }
        try {
            node.setName(nameField.getText().trim());
            // readInteger receives the port text and the localized field name. If it throws,
            // afterSave and disposal are skipped, and the dialog stays open with the new name
            // already set on the node.
            node.setListenPort(DialogUtils.readInteger(listenPortField.getText(),
                                                        Messages.lookup("listenPort"), ""));
            afterSave();
            CommonUtils.windowOf(this).dispose();
        }
        catch (Exception ex) {
            // on failure the dialog simply stays open
        }
    }

    private void afterSave() {

    }

    public void itemStateChanged(ItemEvent e) {
        refreshState();
    }

    private boolean isChanged() {
        return false;
    }

}
