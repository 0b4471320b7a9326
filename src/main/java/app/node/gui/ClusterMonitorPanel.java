/*
 * Lists the cluster's nodes in a striped, paged table with name, type, load, status and speed
 * columns, and redraws it when the shared event dispatcher delivers a matching event. getInstance
 * builds one panel lazily and stores the node source in a static field first, because
 * createComponents reads that field to load the rows. Rows flow from the source through a
 * ListRowProvider and a Paginator into the NodeTableModel. The status column gets an icon-only
 * renderer.
 */
package app.node.gui;

import app.logging.LogConfig;
import app.paging.Paginator;

import cluster.MessageNodeBase;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.gui.ButtonIcons;

import i18n.Messages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import protocol.LoadBalanceInfo;

import events.EventBase;
import events.StatusListener;

import pagination.BaseTablePanel;
import pagination.ColumnDef;
import pagination.ObjectTableModel;
import pagination.PaginationPanel;
import pagination.StripedTable;

import org.apache.log4j.Logger;

public class ClusterMonitorPanel
    extends BaseTablePanel
    implements StatusListener {
    private static Logger logger = LogConfig.getLogger(ClusterMonitorPanel.class);

    private static ClusterMonitorPanel instance = null;

    private static MessageNodeBase clusterSource;

    private ClusterMonitorPanel() {
        model = new NodeTableModel();
        buildUi();
        // Registers only after the model exists, so onVpnEvent never sees a null model.
        EventDispatcher.getInstance().addListener(this);
    }

    public void clearSelection() {
        table.clearSelection();
        table.setEnabled(false);
    }

    /**
     * Only the first call's source is kept; later calls return the existing panel, and their
     * argument has no effect.
     */
    public static ClusterMonitorPanel getInstance(MessageNodeBase clusterSource) {
        if (instance == null) {
            ClusterMonitorPanel.clusterSource = clusterSource;
            instance = new ClusterMonitorPanel();
        }
        return instance;
    }

    @Override
    protected void createComponents() {
        table = new StripedTable(model);
        table.setToolTipText(Messages.lookup("doubleClickToShowDetail"));
        pageBar = new PaginationPanel(model);
        listPanel = new NodeListPanel(table);
        try {
            // ListRowProvider hands back the whole node list for any range, so the first page
            // already holds every node.
            dataSource = new ListRowProvider(clusterSource.getNodes());
            // The page size is pageSize times 10000, so the whole list fits on one page; for
            // example, a pageSize of 20 gives 200000 rows per page.
            pager = new Paginator(dataSource, pageSize * 10000);
            model.setRows(pager.queryPage(1));
        }
        catch (Exception ex) {
            // Any failure here, including a null source, is only logged; the table starts empty
            // but is still built and gets its renderer.
            logger.error(ex, ex);
        }
        // Column 3 is the status column in NodeTableModel's order, so its Boolean values are shown
        // as icons.
        table.getTableHeader().getColumnModel().getColumn(3).
            setCellRenderer(renderer);

    }

    public void onVpnEvent(EventBase e) {
        // Only events of subtype 100 cause a redraw; this method does not query the source again,
        // it only tells the table to reread the model.
        if (e.getSubtype() == 100) {
            model.fireTableDataChanged();
        }
    }

    private class NodeTableModel
        extends ObjectTableModel {
        public NodeTableModel() {
            columns = new ColumnDef[] {
                new ColumnDef(Messages.lookup("name"), 150,
                              SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("type"), 50,
                              SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("cluster", "load"), 50,
                              SwingConstants.LEFT),

                new ColumnDef(Messages.lookup("status"), 50,
                              SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("vpn", "downloadSpeed"),
                              100, SwingConstants.LEFT),
                new ColumnDef(Messages.lookup("vpn", "uploadSpeed"),
                              100, SwingConstants.LEFT),
            };
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A request for a row past the end, such as row 5 when only 5 rows remain, makes the
            // table reread its row count and leaves this cell empty.
            if (rows.size() <= rowIndex) {
                fireTableDataChanged();
                return null;
            }
            LoadBalanceInfo n = (LoadBalanceInfo) rows.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return n.getName();
                case 1:
                    return n.getType();
                case 2:
                    return n.getLoad();
                case 3:
                    return n.getStatus();

                case 4:
                    return CommonUtils.formatBytes(n.getDownloadSpeed()) + "Bps";
                case 5:
                    return CommonUtils.formatBytes(n.getUploadSpeed()) + "Bps";
            }
            return null;
        }

    }

    /**
     * Because setValue does nothing, cells in this column never show text, only an icon, a stripe
     * color and centered alignment.
     */
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
        @Override
        public void setValue(Object value) {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
            super.getTableCellRendererComponent(table, value, isSelected,
                                                hasFocus, row, column);
            // True shows the ok icon and false the block icon; for any other value the label,
            // which is reused for every cell, keeps the icon it last had.
            if (value instanceof Boolean) {
                if ( ( (Boolean) value).booleanValue()) {
                    setIcon(ButtonIcons.getIcon("ok"));
                }
                else {
                    setIcon(ButtonIcons.getIcon("block"));

                }
            }

            // Unselected rows alternate, with row 0 light gray and row 1 white; selection colors
            // override the stripe.
            Color c = isSelected ? table.getSelectionBackground() :
                (row % 2 == 0 ? Color.LIGHT_GRAY : Color.WHITE);
            setBackground(c);
            c = isSelected ? table.getSelectionForeground() :
                table.getForeground();
            setForeground(c);
            if (value instanceof JButton) {

            }
            setHorizontalAlignment(SwingConstants.CENTER);
            return this;
        }
    };
}
