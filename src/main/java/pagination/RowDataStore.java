/*
 * Abstract store of table rows, kept as Object arrays in a Vector, with a separate Vector of
 * column names. Row add, remove and update return 0 on success. Remove and update return -1 and
 * log at debug level when the index is outside the rows.
 */
package pagination;

import java.util.Vector;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public abstract class RowDataStore {
	public static Logger logger = LogConfig.getLogger(RowDataStore.class);

	public Vector columnNames = new Vector(); // 列表头信息Vector

	public Vector rows = new Vector();

	protected Vector pending = new Vector();

	public RowDataStore() {
	}

	/** Checks a row before it is added: a subclass may drop the rows that it repeats. */
	public abstract int checkRow(Object[] row);

	/**
	 * Appends without calling checkRow and always returns 0.
	 */
	public int addRow(Object rowData[]) {
		rows.addElement(rowData);
		return 0;
	}

	// 删除数据行
	public int removeRow(int i) {
		// Valid indices run from 0 to size - 1. With 3 rows, index 3 fails because 3 < 4.
		if (rows.size() < i + 1 || i < 0) {
			logger.debug("AbstractData.delRowData error: index is invalided");
			return -1;
		}
		rows.removeElementAt(i);
		return 0;
	}

	// 修改数据行(替换整个数据行)
	public int updateRow(int row, Object rowData[]) {
		if (rows.size() < row + 1 || row < 0) {
			logger.debug("AbstractData.modRowData error: index is invalided");
			return -1;
		}
		rows.setElementAt(rowData, row);
		return 0;
	}

	/**
	 * No range check here: a bad row index throws ArrayIndexOutOfBoundsException from the Vector,
	 * and a bad column index throws it from the array. The row array is changed in place.
	 */
	public int setCell(int i, int j, Object obj) {
		Object rowData[] = (Object[]) rows.elementAt(i); // 取第i行数据
		rowData[j] = obj;
		return 0;
	}

	public Object getCell(int i, int j) {
		return ((Object[]) (Object[]) rows.elementAt(i))[j] ;
	}

	public Vector getColumns() {
		return columnNames;
	}

	public void setColumns(Vector vector) {
		columnNames = vector;
	}

	public Vector getRows() {
		return rows;
	}
}
