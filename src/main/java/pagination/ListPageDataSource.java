/*
 * PageDao over an in-memory list: queryRange copies a slice into a new Vector, and countRecords
 * reports the list size.
 */
package pagination;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import app.paging.PageDao;

public class ListPageDataSource implements PageDao {

	private List items = null;

	public ListPageDataSource(List list) {
		items = list;
	}

	public List queryRange(int start, int count) throws RemoteException,
			SQLException {
		Vector vector = new Vector();
		int size = items.size();
		// Clamps the end to the list size. For example, size 10, start 8 and count 5 copy indices
		// 8 and 9, and a start at or past the size returns an empty Vector.
		if (start + count < size) {
			size = start + count;
		}
		for (int i = start; i < size; i++) {
			vector.addElement(items.get(i));
		}
		return vector;
	}

	public int countRecords() throws RemoteException, SQLException {
		return this.items.size();
	}
}
