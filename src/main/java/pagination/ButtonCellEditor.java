/*
 * Table cell editor for cells whose values are JButton instances, so the cell's own button becomes
 * the editing component. Editing starts only on a mouse press, which is reposted with this editor
 * as its source. Stopping or cancelling notifies the CellEditorListeners kept in a private list,
 * in the order they were added.
 */
package pagination;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public class ButtonCellEditor extends JButton implements TableCellEditor{
	
	private EventListenerList cellEditorListeners = new EventListenerList();
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The cell value itself is the editor, so a value that is not a JButton raises
		// ClassCastException.
		return (JButton)value;
	}

	public void addCellEditorListener(CellEditorListener l) {
		cellEditorListeners.add(CellEditorListener.class, l);
	}
	protected void fireEditingCanceled() {
		Object[] listeners = cellEditorListeners.getListeners(CellEditorListener.class);
		for (int i = 0; i < listeners.length; i++) {
			((CellEditorListener) listeners[i]).editingCanceled(changeEvent);
		}
	}

	/**
	 * Notify all registered listeners that editing has stopped.
	 */
	protected void fireEditingStopped() {
		// Guaranteed to return a non-null array
		Object[] listeners = cellEditorListeners.getListeners(CellEditorListener.class);
		for (int i = 0; i < listeners.length; i++) {
			((CellEditorListener) listeners[i]).editingStopped(changeEvent);
		}
	}
	@Override
	public void cancelCellEditing() {
		fireEditingCanceled();
	}

	@Override
	public Object getCellEditorValue() {
		// Returns null, so the table receives null as the edited value when editing stops.
		return null;
	}

	@Override
	public boolean isCellEditable(EventObject anEvent) {
		if(anEvent instanceof MouseEvent){
			MouseEvent me = (MouseEvent) anEvent;
			// Only a press starts editing; releases, clicks, drags and non-mouse events all return
			// false.
			if(me.getID()==MouseEvent.MOUSE_PRESSED){
				// re-post the press with this button as its source
				MouseEvent e2 = new MouseEvent(this,
						MouseEvent.MOUSE_PRESSED, me.getWhen(), me
								.getModifiers(), 0, 0, me.getClickCount(), me
								.isPopupTrigger());
				// The copy keeps the time, modifiers, click count and popup flag but sits at 0,0.
				// Posting queues it for later dispatch rather than delivering it now.
				Toolkit.getDefaultToolkit().getSystemEventQueue()
				.postEvent(e2);
				return true;
			}
		}
		return false;
	}

	@Override
	public void removeCellEditorListener(CellEditorListener l) {
		cellEditorListeners.remove(CellEditorListener.class, l);
	}

	@Override
	public boolean shouldSelectCell(EventObject anEvent) {
		// False leaves the table's selection unchanged when editing starts here.
		return false;
	}

	@Override
	public boolean stopCellEditing() {
		fireEditingStopped();
		return true;
	}

}
