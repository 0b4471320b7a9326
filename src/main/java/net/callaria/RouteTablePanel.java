/*
 * Singleton panel showing the client routes in a striped, paginated table with network, netmask,
 * gateway and metric columns. Rows come from a paginator over the ClientSettings route list, and
 * the add, modify and delete buttons come from RouteTableActions, which changes the same model.
 */
package net.callaria;

import pagination.BaseTablePanel;
import pagination.ColumnDef;
import pagination.ListPageDataSource;
import pagination.ObjectTableModel;
import pagination.PaginationPanel;
import pagination.StripedTable;

import app.paging.Paginator;

import com.elviro.vpn.common.ClientSettings;

import i18n.Messages;

import net.soltezo.RouteEntry;

import java.awt.Dimension;

public class RouteTablePanel extends BaseTablePanel {

	private static RouteTablePanel instance = null;

	public static RouteTablePanel getInstance() {
		if (instance == null) {
			instance = new RouteTablePanel();
		}
		return instance;
	}

	private RouteTablePanel() {
		// The model must exist before buildUi, because createComponents builds the table, page bar
		// and actions around it.
		model = new RouteTableModel();
		buildUi();
		setPreferredSize(new Dimension(640, 480));
	}

	/**
	 * Only notifies the table; the rows are not queried again from the paginator.
	 */
	public void refresh() {
		model.fireTableDataChanged();
	}

	@Override
	protected void createComponents() {
		table = new StripedTable(model);
		pageBar = new PaginationPanel(model);
		listPanel = new RouteTableActions(table);
		try {
			// Any failure here is printed and leaves the table without rows.
			dataSource = new ListPageDataSource(ClientSettings.getInstance().getClientRoutes());
			pager = new Paginator(dataSource, pageSize);
			// Only page 1 is loaded when the panel is created.
			model.setRows(pager.queryPage(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class RouteTableModel extends ObjectTableModel {

		public RouteTableModel() {
			columns = new ColumnDef[] {
					new ColumnDef(Messages.lookup("network"), 100, 2),
							new ColumnDef(Messages.lookup("netmask"), 100),
							new ColumnDef(Messages.lookup("gateway"), 100),
							new ColumnDef("Metric", 100) };
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			RouteEntry entry = (RouteEntry) rows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return entry.getNetwork();
			case 1:
				return entry.getNetmask();
			case 2:
				return entry.getGateway();
			case 3:
				// Metric is boxed for the table; column indices outside 0..3 return null.
				return new Integer(entry.getMetric());
			}
			return null;
		}
	}
}
