package com.elviro.common;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Forwards every call to the wrapped model and re-fires its change events to this model's
 * listeners.
 */
public class DelegatingTableModel extends AbstractTableModel implements TableModelListener {
	protected TableModel model;

	public TableModel getModel() {
		return model;
	}

	/**
	 * model must not be null, because the listener is added to it straight away. The tables of this
	 * model take the new model's columns and rows.
	 */
	public void setModel(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		fireTableStructureChanged();
	}

	public Object getValueAt(int r, int c) {
		return model.getValueAt(r, c);
	}

	public void setValueAt(Object aValue, int r, int c) {
		model.setValueAt(aValue, r, c);
	}

	/**
	 * With no model, counts are 0 so a table shows nothing. The other methods need a model.
	 */
	public int getRowCount() {
		return model == null ? 0 : model.getRowCount();
	}

	public int getColumnCount() {
		return model == null ? 0 : model.getColumnCount();
	}

	public String getColumnName(int c) {
		return model.getColumnName(c);
	}

	public Class getColumnClass(int c) {
		return model.getColumnClass(c);
	}

	public boolean isCellEditable(int r, int c) {
		return model.isCellEditable(r, c);
	}

	public void tableChanged(TableModelEvent e) {
		// The delegate's event is passed on unchanged, with its original source.
		fireTableChanged(e);
	}
}
