/*
 * Serves a fixed in-memory list to the paging layer: queryRange returns the whole list whatever
 * range is asked, and countRecords returns its size.
 */
package app.proxy;

import app.paging.PageDao;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Page source backed by a fixed list of rows
 */
public class ProxyRowSource implements PageDao {
    private List rows = null;

    public ProxyRowSource(List rows) {
        this.rows = rows;
    }

    public List queryRange(int fromIndex, int size) throws RemoteException,
            SQLException {
        return rows;
    }

    public int countRecords() throws RemoteException, SQLException {
        return rows.size();
    }
}
