/*
 * Table model whose rows are arbitrary objects and whose columns come from a ColumnDef array;
 * subclasses set columns and override getValueAt to map a row object to cell values. It is also
 * the Comparator for its own rows. The inner HeaderClickSorter, attached to a table header, picks
 * the sort column and direction, then either hands them to the registered
 * ButtonVisibilityListeners or sorts the row list in place. addRow, removeRow, clearRows and
 * setRows fire no events, so callers fire them.
 */
package pagination;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 基于对象的表格模型基础 <br>
 * 列由一个ColumnDef数组定义 可以通过setRows()以一个集合来设置全部表格内容
 */
public class ObjectTableModel extends AbstractTableModel implements Comparator {

	protected ColumnDef columns[];

	protected String columnNames[];

	protected List rows;

	protected int sortColumn;

	protected boolean sortAscending;

	protected boolean sortable;

	/**
	 * When true, a header click reports to the sort listeners instead of reordering rows here.
	 */
	protected boolean notifyOnSort;

	protected Vector sortListeners;

	public ObjectTableModel() {
		this(true);
	}

	/**
	 * 
	 * @param isSortable
	 *            是否允许点击表头排序
	 */
	public ObjectTableModel(boolean isSortable) {
		columns = new ColumnDef[0];
		columnNames = new String[0];
		// The default row list is synchronized; setRows replaces it with the caller's list as
		// given.
		rows = Collections.synchronizedList(new ArrayList());
		sortColumn = -1;
		sortAscending = true;
		sortable = false;
		notifyOnSort = false;
		sortListeners = new Vector();
		sortable = isSortable;
	}

	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnLabel(int col) {
		return columnNames[col];
	}

	public String getColumnName(int col) {
		String s = columns[col].getName();
		// Appends a direction mark to the sorted column's name. For example, column "Name" sorted
		// ascending reads "Name ∧".
		if (sortable && col == sortColumn)
			s = s + (sortAscending ? " ∧" : " ∨");
		return s;
	}

	public int getColumnWidth(int col) {
		return columns[col].getWidth();
	}

	public void setColumnName(String headName, int columnIndex) {
		columns[columnIndex].setName(headName);
	}

	public void addRow(Object buf) {
		rows.add(buf);
		return;
	}

	public void removeRow(int row) {
		rows.remove(row);
	}

	public void clearRows() {
		rows.clear();
		return;
	}

	public Object getValueAt(int nRow, int nCol) {
		throw new UnsupportedOperationException(
				"Method getValueAt() not yet implemented.");
	}

	public Object getRow(int nRow) {
		return rows.get(nRow);
	}

	public void setRows(List list) {
		// The old list is cleared before it is replaced, so any other holder of it sees it
		// emptied. Passing the list already held empties it as well.
		if (rows != null) {
			rows.clear();
		}
		rows = list;
	}

	public List getRows() {
		return rows;
	}

	public int compare(Object first, Object second) {
		// Each row is looked up by indexOf, which uses equals, so equal rows resolve to the first
		// match's position.
		Object firstValue = getValueAt(rows.indexOf(first), sortColumn);
		Object secondValue = getValueAt(rows.indexOf(second), sortColumn);
		int result = 0;
		// Only Integer and String values are ordered. Other types, null included, compare as
		// equal, and a String against an Integer throws ClassCastException.
		if (firstValue instanceof Integer)
			result = ((Integer) firstValue).compareTo((Integer) secondValue);
		else if (firstValue instanceof String)
			result = ((String) firstValue).compareTo((String) secondValue);
		// Descending order just negates the result; for example, "a" against "b" gives a negative
		// value, which becomes positive.
		if (!sortAscending)
			result = -result;
		return result;
	}

	public class HeaderClickSorter extends MouseAdapter {

		protected JTable table;

		public HeaderClickSorter(JTable table) {
			this.table = table;
		}

		public void mouseClicked(MouseEvent e) {
			TableColumnModel colModel = table.getColumnModel();
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());

			if (columnModelIndex < 0)
				return;
			// Converts the view column to its model index, so that sorting still reads the right
			// data after columns are dragged into a new order.
			int modelIndex = colModel.getColumn(columnModelIndex)
					.getModelIndex();
			if (modelIndex < 0)
				return;
			// Clicking the sorted column again flips the direction; a new column starts ascending.
			if (sortColumn == modelIndex)
				sortAscending = !sortAscending;
			else {
				sortAscending = true;
				sortColumn = modelIndex;
			}
			// Rewrites every header so the direction mark moves to the newly sorted column.
			for (int i = 0; i < columns.length; i++) {
				TableColumn column = colModel.getColumn(i);
				column.setHeaderValue(getColumnName(column.getModelIndex()));
			}

			table.getTableHeader().repaint();
			if (notifyOnSort) {
				synchronized (sortListeners) {
					int size = sortListeners.size();

					for (int i = 0; i < size; i++) {

						((ButtonVisibilityListener) sortListeners
								.elementAt(i)).onVisibilityChanged(
								getColumnLabel(columnModelIndex), sortAscending);
						fireTableDataChanged();
					}
				}
			}else {
				// Sorts a copy because compare finds values through indexOf on rows, which must
				// keep its original order during the sort. The result is then written back slot by
				// slot.
				List sorted = new ArrayList(rows);
				Collections.sort(sorted, ObjectTableModel.this);
				for (int i = 0; i < sorted.size(); i++)
					rows.set(i, sorted.get(i));
			}
			// Notifies only this table directly, not the model's other listeners.
			table.tableChanged(new TableModelEvent(ObjectTableModel.this));
			table.repaint();
		}

	}
	public void clearSortListeners(){
		synchronized(sortListeners){
			sortListeners.removeAllElements();
		}
	}
	public void addSortListener(ButtonVisibilityListener listener){
		// Duplicate listeners are ignored.
		if(sortListeners.contains(listener))return;
		sortListeners.addElement(listener);
	}
	public boolean isNotifyOnSort() {
		return notifyOnSort;
	}

	public void setNotifyOnSort(boolean notifyOnSort) {
		this.notifyOnSort = notifyOnSort;
	}
}
