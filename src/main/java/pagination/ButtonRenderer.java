/*
 * Paints a table cell as the JButton it holds, or as this blank button otherwise.
 */
package pagination;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell that holds a JButton as that button; other cells are drawn as an empty button.
 */
public class ButtonRenderer extends JButton implements TableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// A renderer only paints, so the returned button gets no clicks; handling them needs a
		// cell editor or a mouse listener on the table.
		return value instanceof JButton ? (JButton) value : this;
	}
}
