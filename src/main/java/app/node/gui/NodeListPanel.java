/*
 * A CRUD-style toolbar and popup around the node table that shows only the refresh and add
 * buttons; add opens a modal dialog for the local node's settings. The selection is re-read
 * through refreshSelection, once 13 seconds after construction and again 3 seconds after each
 * manual refresh. Each of these runs on a new daemon Timer.
 */
package app.node.gui;

import app.logging.LogConfig;

import com.elviro.common.ui.BaseDialog;

import i18n.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import protocol.LoadBalanceInfo;

import pagination.DefaultCrudPanel;

import org.apache.log4j.Logger;

public class NodeListPanel
    extends DefaultCrudPanel {
    private static Logger logger3 = LogConfig.getLogger(NodeListPanel.class);
    private JMenuItem configMenuItem = null;
    private JMenuItem extraMenuItem = null;

    public NodeListPanel(JTable table) {
        super(table);
        refreshButton.setText(Messages.lookup("refresh"));
        addButton.setText(Messages.lookup("cluster", "configLocalClusterNode"));
        modifyButton.setVisible(false);
        deleteButton.setVisible(false);

        // The daemon timer fires once after 13000 ms and does not keep the program alive.
        new Timer(true).schedule(new RefreshTask(), 13 * 1000);
    }

    @Override
    public void onAdd() {
        // A null node is passed because the dialog loads its values from the settings store.
        MasterNodePanel p = new MasterNodePanel(table, null);
        BaseDialog dlg = new BaseDialog(p, BaseDialog.getDefaultOwner());
        dlg.setSize(400, 400);
        // Because the dialog is modal, setVisible blocks until it is closed.
        dlg.setModal(true);
        dlg.setVisible(true);

    }

    @Override
    public void onModify() {
    }

    @Override
    protected void beforePopup() {
        // The popup is built on first use and reused afterwards.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            configMenuItem = new JMenuItem(Messages.lookup("config"));
            configMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The config item runs onRefresh.
                    onRefresh();
                }
            });
            popupMenu.add(configMenuItem);
        }
    }

    @Override
    public void onRefresh() {
        int[] sel = table.getSelectedRows();
        // With no rows selected, nothing is refreshed and no follow-up timer is started.
        if (sel.length <= 0) {
            return;
        }
        LoadBalanceInfo n;
        for (int i = 0; i < sel.length; i++) {
            n = (LoadBalanceInfo) model.getRow(sel[i]);
        }
        refreshSelection();
        new Timer(true).schedule(new RefreshTask(), 3 * 1000);
    }

    @Override
    public void deleteSelected() {
        try {
            int[] sel = table.getSelectedRows();
            if (sel.length <= 0) {
                return;
            }
            LoadBalanceInfo n;
            for (int i = 0; i < sel.length; i++) {
                n = (LoadBalanceInfo) model.getRow(sel[i]);
            }
            // remove from the last selected row so earlier indexes stay valid
            for (int i = sel.length; i > 0; i--) {
                model.removeRow(sel[i-1]);
            }

        }
        catch (Exception ex) {
            logger3.error(ex, ex);
        }
    }

    private class RefreshTask
        extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's own thread, not on the Swing event thread.
            refreshSelection();
        }
    }

}
