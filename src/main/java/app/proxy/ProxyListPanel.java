/*
 * Lists proxy instances in a table with add, modify, delete and start/stop actions. Add and modify
 * open ProxyEditDialog in a modal window. The refresh button, relabelled start/stop, and both
 * popup items all call onRefresh, which flips the running state of each selected proxy. Deletion
 * stops each selected proxy, removes its configuration and auto-start entry, drops its row and
 * saves. One-shot daemon timers call refreshSelection 13 seconds after construction and 3 seconds
 * after each toggle.
 */
package app.proxy;

import app.logging.LogConfig;

import config.AppLifecycle;

import i18n.Messages;

import com.elviro.common.ui.BaseDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.apache.log4j.Logger;

import pagination.DefaultCrudPanel;

public class ProxyListPanel extends DefaultCrudPanel {
    private static Logger logger2 = LogConfig.getLogger(ProxyListPanel.class);

    private JMenuItem startItem = null;
    private JMenuItem stopItem = null;

    public ProxyListPanel(JTable table) {
        super(table);
        this.refreshButton.setText(Messages.lookup("start") + "/"
                + Messages.lookup("stop"));

        // A daemon timer does not keep the JVM running; a fresh timer is made for each scheduled
        // refresh.
        Timer timer = new Timer(true);
        timer.schedule(new RefreshTask(), 13000);

    }

    @Override
    public void onAdd() {
        ProxyEditDialog dlg = new ProxyEditDialog(table, null);
        JDialog dialog = new BaseDialog(dlg);
        dialog.setSize(400, 400);
        dialog.setModal(true);
        // Blocks until the dialog disposes its window; saving and table updates happen inside the
        // dialog.
        dialog.setVisible(true);
    }

    @Override
    public void onModify() {
        ProxyInstance proxy = (ProxyInstance) getSelectedRow();
        if (proxy == null) {
            return;
        }

        ProxyEditDialog dlg = new ProxyEditDialog(table, proxy);
        JDialog dialog = new BaseDialog(dlg);
        dialog.setSize(500, 400);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    @Override
    protected void beforePopup() {
        // The menu is built once and reused. Both items toggle, so enabling only the fitting one
        // makes the toggle act as start or stop.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            startItem = new JMenuItem(Messages.lookup("start"));
            startItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onRefresh();
                }
            });
            stopItem = new JMenuItem(Messages.lookup("stop"));
            stopItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onRefresh();
                }
            });
            popupMenu.add(startItem);
            popupMenu.add(stopItem);
        }

        int state = getSelectionState();
        if (state == -1 || state == 2) {
            startItem.setEnabled(false);
            stopItem.setEnabled(false);
        } else if (state == 0) {
            startItem.setEnabled(true);
            stopItem.setEnabled(false);
        } else if (state == 1) {
            startItem.setEnabled(false);
            stopItem.setEnabled(true);
        }
    }

    /**
     * Returns -1 with no selection, 0 when every selected proxy is stopped, 1 when all run, and 2
     * when they differ; for example, a running row followed by a stopped row returns 2 at the
     * second row.
     */
    public int getSelectionState() {
        int[] rows = table.getSelectedRows();
        if (rows.length <= 0)
            return -1;

        int state = 0;
        for (int i = 0; i < rows.length; i++) {
            ProxyInstance proxy = (ProxyInstance) model.getRow(rows[i]);
            if (i == 0) {
                state = proxy.isRunning() ? 1 : 0;
            } else {
                if (state != (proxy.isRunning() ? 1 : 0)) {
                    return 2;
                }
            }
        }
        return state;
    }

    @Override
    public void onRefresh() {
        int[] rows = table.getSelectedRows();
        if (rows.length <= 0)
            return;

        for (int i = 0; i < rows.length; i++) {
            ProxyInstance proxy = (ProxyInstance) model.getRow(rows[i]);
            // Each row flips on its own, so a mixed selection toggled through the button starts
            // some proxies and stops others.
            proxy.setRunning(!proxy.isRunning());
        }
        refreshSelection();

        Timer timer = new Timer(true);
        timer.schedule(new RefreshTask(), 3000);
    }

    @Override
    public void deleteSelected() {
        try {
            int[] rows = table.getSelectedRows();
            if (rows.length <= 0)
                return;

            for (int i = 0; i < rows.length; i++) {
                ProxyInstance proxy = (ProxyInstance) model.getRow(rows[i]);
                proxy.setRunning(false);

                String instanceId = proxy.getType() + "(" + proxy.getIndex()
                        + ")";
                AppLifecycle.removeInstance(instanceId);
                AppLifecycle.removeAutoStart(instanceId);
            }
            // Rows are removed from last to first. getSelectedRows is ascending, so for rows 1 and
            // 3 this removes 3 and then 1; the other order would shift row 3 to index 2 before it
            // was removed.
            for (int i = rows.length; i > 0; i--) {
                model.removeRow(rows[i - 1]);
            }

            AppLifecycle.save();
        } catch (Exception e) {
            logger2.error(e, e);
        }
    }

    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            refreshSelection();
        }
    }
}
