/*
 * Applies a change that arrived from another node by handing it to DataStore.change. The local
 * store is updated there, and the callbacks are told only when notify is true.
 */
package app.sync;

import java.util.Hashtable;

import persistence.DataStore;

/**
 * Applies a change that another cluster node made to its store.
 */
public class SyncUtil {

	/**
	 * action is the name of the DataStore method that made the change (insert, save, update,
	 * delete); the registered callbacks hear of it only when notify is set.
	 */
	public static void sync(Object obj, String action, String objectName, Hashtable trans, boolean notify) {
		DataStore.change(obj, action, notify);
	}
}
