/*
 * Single shared panel that lists VPN users in a paged, striped table. getInstance creates it on
 * first call; construction installs the UserColumns model, builds the UI through the superclass
 * and registers for VPN events. createComponents wires the table, page bar and UserTablePanel to
 * the same model. It then loads the first page of users from an HQL query ordered by uid
 * descending and makes that query the model's sort listener.
 */
package app.accounts;

import pagination.BaseTablePanel;
import pagination.ColumnDef;
import pagination.ObjectTableModel;
import pagination.PaginationPanel;
import pagination.StripedTable;

import app.data.HqlQuery;
import events.EventBase;
import events.StatusListener;
import i18n.Messages;
import app.paging.Paginator;

import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.type.User;

public class UserTableModel extends BaseTablePanel implements StatusListener {
    private static UserTableModel instance = null;

    private UserTableModel() {
        model = new UserColumns();
        buildUi();
        EventDispatcher.getInstance().addListener(this);
    }

    /**
     * Created on the first call and then reused, so every caller shares one panel and one event
     * registration.
     */
    public static UserTableModel getInstance() {
        if (instance == null) {
            instance = new UserTableModel();
        }
        return instance;
    }

    @Override
    protected void createComponents() {
        table = new StripedTable(model);
        pageBar = new PaginationPanel(model);
        listPanel = new UserTablePanel(table);

        try {
            dataSource = new HqlQuery("from User user ", "order by  user.uid desc", null);
            pager = new Paginator(dataSource, pageSize);

            model.setRows(pager.queryPage(1));
            model.setNotifyOnSort(true);
            // Clearing first leaves the query as the model's only sort listener, so a column sort
            // is passed to the query alone.
            model.clearSortListeners();
            model.addSortListener((HqlQuery) dataSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onVpnEvent(EventBase event) {
        // Only subtypes 15, 16 and 17 trigger a redraw, which repaints the rows already loaded
        // without re-querying.
        if (event.getSubtype() == 15 || event.getSubtype() == 16
                || event.getSubtype() == 17) {
            model.fireTableDataChanged();
        }
    }

    private class UserColumns extends ObjectTableModel {

        public UserColumns() {
            columns = new ColumnDef[] { new ColumnDef(Messages.lookup("id"), 50), new ColumnDef(Messages.lookup("userName"), 100, 2),
                    new ColumnDef("IP", 130, 2), new ColumnDef(Messages.lookup("fullName"), 130, 2),
                    new ColumnDef(Messages.lookup("email"), 130, 2), new ColumnDef(Messages.lookup("address"), 130, 2),
                    new ColumnDef(Messages.lookup("vpn", "groupID"), 130, 2), new ColumnDef(Messages.lookup("vpn", "ipType"), 130, 2),
                    new ColumnDef(Messages.lookup("detail"), 250) };

            // HQL property paths, one per column, in the same order as columns and the getValueAt
            // switch; all three must stay aligned when a column is added.
            columnNames = new String[] { "user.uid", "user.username", "user.ip", "user.fullname", "user.email", "user.address", "user.groupid", "user.iptype",
                    "user.detail" };
        }

        // get value by User's properties
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Column indices outside 0 to 8 yield null.
            User user = (User) rows.get(rowIndex);

            switch (columnIndex) {
            case 0:
                return user.getUid();
            case 1:
                return user.getUsername();
            case 2:
                return user.getIp();
            case 3:
                return user.getFullname();
            case 4:
                return user.getEmail();
            case 5:
                return user.getAddress();
            case 6:
                return user.getGroupid();
            case 7:
                return user.getIptype();
            case 8:
                return user.getDetail();
            default:
                break;
            }

            return null;
        }
    }
}
