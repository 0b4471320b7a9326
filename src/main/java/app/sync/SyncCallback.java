/*
 * A one-method listener. The raw Hashtable trans is passed through as received.
 */
package app.sync;

import java.util.Hashtable;

/**
 * Told of each change that persistence.DataStore makes; action is the DataStore method's name.
 */
public interface SyncCallback {

	void handleSync(Object obj, String action, String objectName, Hashtable trans);
}
