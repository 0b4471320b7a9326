/*
 * Shows the restricted addresses of a ServerConfig in a table backed by an AccessList, which
 * accept fills from that config. The Add, Remove and Ok buttons all report to actionPerformed,
 * which edits the list. On Ok it writes the list's string form into the config under the key given
 * to the constructor, then closes the enclosing window. accept must run before Ok, because config
 * starts out null.
 */
package admin.gui;

import app.server.ServerConfig;

import com.elviro.common.CommonUtils;
import com.elviro.common.ResultTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits the address list of the ServerConfig it accepts: addresses are added and removed in the
 * table, and Ok stores the list under the key given and closes the window.
 */
public class AccessListPanel extends CfgPanel implements ActionListener {
    private String key;
    private ServerConfig config = null;
    private AccessList list = new AccessList();
    /**
     * model is built on list, and the table on model, so changes made to list show in the table
     * once fireTableDataChanged announces them.
     */
    private ResultTableModel model = new ResultTableModel(list);
    private JTable table = new JTable(model);
    private JTextField addressField = new JTextField(15);

    public AccessListPanel(String key) {
        this.key = key;
        setLayout(new BorderLayout());
        JPanel buttons = new JPanel();
        buttons.add(addressField);
        // A JButton's label is also its action command, so actionPerformed compares against these
        // same three strings.
        for (String text : new String[] {"Add", "Remove", "Ok"}) {
            JButton button = new JButton(text);
            button.addActionListener(this);
            buttons.add(button);
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    @Override
    public void accept(Object data) {
        config = (ServerConfig) data;
        list.loadRestrictedAccess(config);
        model.fireTableDataChanged();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        String address = addressField.getText().trim();
        // A blank field adds nothing. A new row holds the trimmed address and TRUE, and the field
        // is cleared afterwards.
        if (cmd.equals("Add") && address.length() > 0) {
            Object[] row = {address, Boolean.TRUE};
            list.checkRow(row);
            list.addRow(row);
            addressField.setText("");
        } else if (cmd.equals("Remove") && table.getSelectedRow() >= 0) {
            list.removeRow(table.getSelectedRow());
        } else if (cmd.equals("Ok")) {
            config.setProperty(key, list.toString());
            CommonUtils.windowOf(this).dispose();
        }
        // Runs after every command, including ones that changed nothing, so the table always
        // redraws from list.
        model.fireTableDataChanged();
    }
}
