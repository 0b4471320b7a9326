/*
 * Table model that shows a delegate's rows in sorted order without copying them: rowOrder maps
 * each view row to a delegate row, and getValueAt, isCellEditable and setValueAt translate through
 * it. A double click on a header hooked by installHeaderSorter flips the direction and sorts by
 * that column. Listeners are registered on the delegate itself.
 */
package com.elviro.common;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortableTableModel extends AbstractTableModel {
	private class RowEntry implements Comparable {
		public int rowIndex;

		public int compareTo(Object o) {
			RowEntry other = (RowEntry) o;
			// Reads sortColumn and sortDirection at comparison time, so both must be set before
			// Arrays.sort runs.
			Object v1 = delegate.getValueAt(rowIndex, sortColumn);
			Object v2 = delegate.getValueAt(other.rowIndex, sortColumn);
			// try to convert to integers
			try {
				// Values are compared as integers when both string forms parse, so "9" sorts
				// before "10"; a null or non-numeric value falls to the catch.
				Comparable c1 = Integer.valueOf(String.valueOf(v1));
				Comparable c2 = Integer.valueOf(String.valueOf(v2));
				if (c1 instanceof Comparable) {
					if (sortDirection.equals("ascend")) {
						return c1.compareTo(c2);
					} else {
						return c2.compareTo(c1);
					}
				} 
				return rowIndex - other.rowIndex; // ok--not comparable
			} catch (NumberFormatException e) {
				// try to string
				if (v1 instanceof Comparable) {
					if (sortDirection.equals("ascend")) {
						return ((Comparable) v1).compareTo(v2);
					} else {
						return ((Comparable) v2).compareTo(v1);
					}
				} else {
					// Values that are not Comparable keep their original row order.
					return rowIndex - other.rowIndex; // ok--not comparable
				}
			}
		}
	}

	private TableModel delegate;

	private int sortColumn;

	private RowEntry[] rowOrder;

	private String sortDirection = "ascend";

	public SortableTableModel(TableModel delegate) {
		this.delegate = delegate;
		resetRowOrder();
	}

	private void resetRowOrder() {
		rowOrder = new RowEntry[delegate.getRowCount()];
		for (int i = 0; i < rowOrder.length; i++) {
			rowOrder[i] = new RowEntry();
			rowOrder[i].rowIndex = i;
		}
	}

	public void sortByColumn(int column) {
		sortColumn = column;
		// Arrays.sort on objects is stable, so equal rows keep their current relative order.
		Arrays.sort(rowOrder);
		super.fireTableDataChanged();
		if (delegate instanceof AbstractTableModel)
			((AbstractTableModel) delegate).fireTableDataChanged();
	}

	public void addTableModelListener(TableModelListener l) {
		delegate.addTableModelListener(l);
	}

	public void fireTableDataChanged() {
		super.fireTableDataChanged();
		if (delegate instanceof AbstractTableModel)
			((AbstractTableModel) delegate).fireTableDataChanged();
		// The order goes back to the delegate's own, dropping any sort.
		resetRowOrder();
	}

	public void installHeaderSorter(final JTable table) {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// Single clicks are ignored; the first double click turns the default ascend into
				// descend.
				if (event.getClickCount() < 2) {
					return;
				}
				// find column of click and identify column number in table
				// model
					int tableColumn = table.columnAtPoint(event.getPoint());
				int modelColumn = table.convertColumnIndexToModel(tableColumn);
				
				// toggle sort direction flag
				if (sortDirection.equals("descend")) {
					sortDirection = "ascend";
				} else {
					sortDirection = "descend";
				}

				
				sortByColumn(modelColumn);
			}
		});
	}

	private int modelRow(int r) {
		// A change in the delegate's row count rebuilds the identity order, which also discards
		// any sort.
		if (rowOrder.length != delegate.getRowCount()) {
			resetRowOrder();
		}
		return rowOrder[r].rowIndex;
	}

	public Object getValueAt(int r, int c) {
		return delegate.getValueAt(modelRow(r), c);
	}

	public boolean isCellEditable(int r, int c) {
		return delegate.isCellEditable(modelRow(r), c);
	}

	public void setValueAt(Object aValue, int r, int c) {
		delegate.setValueAt(aValue, modelRow(r), c);
	}

	public int getRowCount() {
		return delegate.getRowCount();
	}

	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	public String getColumnName(int c) {
		return delegate.getColumnName(c);
	}

	public Class getColumnClass(int c) {
		return delegate.getColumnClass(c);
	}

}
