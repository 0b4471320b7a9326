/*
 * Builds the page and count queries from a fixed from clause, the current order by clause and the
 * named parameters, and hands all of them to DataStore.list.
 */
package app.data;

import java.util.Hashtable;
import java.util.List;

import pagination.ButtonVisibilityListener;
import persistence.DataStore;
import app.paging.PageDao;

/**
 * Pages through the results of an HQL query ("from ..." plus "order by ..."). As the table's
 * sort listener it orders by the clicked column, whose label is the property path.
 */
public class HqlQuery implements PageDao, ButtonVisibilityListener {

	private String from;
	private String orderBy;
	private Hashtable params;

	public HqlQuery(String from, String orderBy, Hashtable params) {
		this.from = from;
		this.orderBy = orderBy;
		this.params = params;
	}

	public List queryRange(int offset, int size) {
		return DataStore.list(from + " " + orderBy, params, offset, size);
	}

	public int countRecords() {
		// The count query drops the order by clause and reads the single number in its first row.
		return ((Number) DataStore.list("select count(*) " + from, params, 0, -1).get(0)).intValue();
	}

	public void onVisibilityChanged(String column, boolean ascending) {
		// The column label goes into the clause as it is, and the next queryRange uses the new
		// order.
		orderBy = "order by " + column + (ascending ? " asc" : " desc");
	}
}
