/*
 * Table cell editor whose component is the cell value itself, cast to JPanel. Every event starts
 * editing, listener methods store nothing, and stopping always succeeds without notifying anyone.
 */
package pagination;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public class CellEditorPanel extends JPanel implements TableCellEditor{

	@Override
	public void addCellEditorListener(CellEditorListener listener) {
		
	}

	@Override
	public void cancelCellEditing() {
		
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// A cell value that is not a JPanel raises ClassCastException.
		return (JPanel)value;
	}

	@Override
	public boolean isCellEditable(EventObject event) {
		return true;
	}

	@Override
	public void removeCellEditorListener(CellEditorListener listener) {
		
	}

	@Override
	public boolean shouldSelectCell(EventObject event) {
		return false;
	}

	@Override
	public boolean stopCellEditing() {
		return true;
	}

}
