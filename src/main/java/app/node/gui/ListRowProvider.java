package app.node.gui;

import app.paging.PageDao;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Page source over a fixed list; every range query returns the whole list.
 */
public class ListRowProvider
    implements PageDao {

    private java.util.List rows = null;

    /**
     * Keeps the caller's list itself, so later changes to it appear in queries and counts. The
     * offset and length are ignored. With a null list, countRecords throws NullPointerException.
     */
    public ListRowProvider(List rows) {
        this.rows = rows;
    }

    public java.util.List queryRange(int offset, int len) throws
        RemoteException, SQLException {
        return rows;
    }

    public int countRecords() throws RemoteException,
        SQLException {
        return rows.size();
    }

}
