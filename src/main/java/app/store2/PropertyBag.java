package app.store2;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Serializable holder for one Hashtable, stored and returned by reference.
 */
public class PropertyBag implements Serializable{
	private Hashtable table;
	/**
	 * @return the table
	 */
	public Hashtable getTable() {
		return table;
	}
	/**
	 * @param table the table to set
	 */
	public void setTable(Hashtable table) {
		this.table = table;
	}
	
	
}
