/*
 * Builds the proxy-instance table once, as a lazily made singleton. It reads all instances from
 * the settings at creation and shows them through a paginator over a row source. Its model turns
 * each instance into five columns. The status column is computed from the live server on every
 * redraw, so resetSelection refreshes it without reloading the instances.
 */
package app.proxy;

import app.paging.Paginator;

import i18n.Messages;

import javax.swing.SwingConstants;

import pagination.BaseTablePanel;
import pagination.ColumnDef;
import pagination.ObjectTableModel;
import pagination.PaginationPanel;
import pagination.StripedTable;

/**
 * The proxy centre tab: the table of proxy instances with ProxyListPanel's buttons above it.
 */
public class ProxyTableView extends BaseTablePanel {

    private static ProxyTableView instance = null;

    private ProxyTableView() {
        // The model is set before buildUi, and createComponents reads it for the table and the
        // page bar.
        model = new ProxyTableModel();
        buildUi();
    }

    /**
     * Synchronized, so concurrent first calls still create only one view.
     */
    public static synchronized ProxyTableView getInstance() {
        if (instance == null) {
            instance = new ProxyTableView();
        }
        return instance;
    }

    /** Clears the selection and redraws the rows, whose running state may have changed. */
    public void resetSelection() {
        table.clearSelection();
        model.fireTableDataChanged();
    }

    @Override
    protected void createComponents() {
        table = new StripedTable(model);
        pageBar = new PaginationPanel(model);
        listPanel = new ProxyListPanel(table);
        // Instances are loaded only here, so instances added or removed later are not shown.
        dataSource = new ProxyRowSource(ProxyInstance.loadInstances());
        pager = new Paginator(dataSource, pageSize);
        // Page numbers start at 1.
        model.setRows(pager.queryPage(1));
    }

    private static class ProxyTableModel extends ObjectTableModel {
        ProxyTableModel() {
            columns = new ColumnDef[] {
                new ColumnDef(Messages.lookup("name"), 150, SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("type"), 100, SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("listenPort"), 80, SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("listenAddr"), 150, SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("status"), 80, SwingConstants.LEFT),
            };
        }

        @Override
        public Object getValueAt(int row, int column) {
            ProxyInstance proxy = (ProxyInstance) rows.get(row);
            switch (column) {
                case 0:
                    return proxy.getName();
                case 1:
                    // The label comes through the type code, so an unrecognised type shows the
                    // first type's label.
                    return Messages.lookup("proxy", ProxyInstance.TYPE_KEYS[proxy.getTypeCode()]);
                case 2:
                    return proxy.getListenPort();
                case 3:
                    return proxy.isListenAllAddr() ? Messages.lookup("proxy", "listenAllLocalAddress") : proxy.getListenAddr();
                default:
                    // Every other column index, in practice 4, shows the "start" or "stop" text
                    // from isRunning, asked afresh on each redraw.
                    return Messages.lookup(proxy.isRunning() ? "start" : "stop");
            }
        }
    }
}
