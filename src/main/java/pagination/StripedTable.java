/*
 * JTable for an ObjectTableModel whose columns are built once from the model's ColumnDefs, each
 * with its own renderer that paints alternating row colours. A HeaderClickSorter on the header
 * turns clicks into sorting through the model, and header dragging may reorder columns.
 */
package pagination;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class StripedTable extends JTable {

    public StripedTable(ObjectTableModel model) {
        this(model, false, 24);
    }

    public StripedTable(ObjectTableModel model, boolean showHorizontalLines,
            int rowHeight) {
        // Columns are not rebuilt from the model on data changes, so the ColumnDef widths and
        // alignments set here stay in place. Columns added to the model later do not appear.
        setAutoCreateColumnsFromModel(false);
        setModel(model);
        // The flag only controls auto-resizing: false turns it off so that each column keeps its
        // ColumnDef width.
        if (!showHorizontalLines)
            setAutoResizeMode(AUTO_RESIZE_OFF);
        setRowHeight(rowHeight);
        for (int i = 0; i < model.getColumnCount(); i++) {
            StripedRenderer stripedRenderer = new StripedRenderer();
            stripedRenderer.setHorizontalAlignment(model.columns[i]
                    .getAlignment());
            TableColumn tablecolumn = new TableColumn(i,
                    model.columns[i].getWidth(), stripedRenderer, null);
            addColumn(tablecolumn);
        }
        JTableHeader jtableheader = getTableHeader();
        jtableheader.setUpdateTableInRealTime(true);
        jtableheader.addMouseListener(model.new HeaderClickSorter(this));
        jtableheader.setReorderingAllowed(true);
    }

    private class StripedRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable jtable,
                Object value, boolean isSelected, boolean hasFocus, int i, int j) {
            super.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, i, j);
            // Unselected rows alternate by view index, with even rows light gray and odd rows
            // white; for example, row 0 is gray and row 1 is white.
            setBackground(isSelected ? jtable.getSelectionBackground(): (i % 2 == 0 ? Color.LIGHT_GRAY : Color.WHITE));
            setForeground(isSelected ? jtable.getSelectionForeground(): jtable.getForeground());
            return this;
        }

        private StripedRenderer() {
        }

    }

}
