package app.paging;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Extends Remote, so every call may throw RemoteException as well as SQLException.
 */
public interface PageDao extends Remote {

	/**
	 * Query the records by the offset  and the number in the page
	 */
	List queryRange(int offset, int size) throws RemoteException, SQLException;

	/**
	 * Get the count of all records
	 */
	int countRecords() throws RemoteException, SQLException;

}
