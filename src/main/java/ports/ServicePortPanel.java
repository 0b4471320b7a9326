/*
 * Shows the configured service listeners in a paged, striped table with one row per Endpoint,
 * giving its protocol and its port. The single instance is created on the first getInstance call.
 * createComponents wraps ClientSettings' listener list in a page data source and loads page 1 into
 * the model. refresh only tells the table that its data changed and does not query the pager
 * again.
 */
package ports;

import pagination.PaginationPanel;
import pagination.BaseTablePanel;
import pagination.ObjectTableModel;
import pagination.StripedTable;
import pagination.ListPageDataSource;
import pagination.ColumnDef;

import app.paging.Paginator;

import app.net3.Endpoint;

import i18n.Messages;

import com.elviro.vpn.common.ClientSettings;

import java.awt.Dimension;

import javax.swing.JLabel;

public class ServicePortPanel extends BaseTablePanel {

	private static ServicePortPanel instance = null;

	public static ServicePortPanel getInstance() {
		if (instance == null) {
			instance = new ServicePortPanel();
		}
		return instance;
	}

	private ServicePortPanel() {
		// The model is assigned before buildUi(), because createComponents() passes it to both the
		// table and the page bar.
		model = new ProtocolTableModel();
		buildUi();
		setPreferredSize(new Dimension(640, 480));
	}

	public void refresh() {
		// Repaints from the rows already in the model; a changed listener list is not picked up
		// here.
		model.fireTableDataChanged();
	}

	@Override
	protected void createComponents() {
		table = new StripedTable(model);

		pageBar = new PaginationPanel(model);

		listPanel = PortTablePanel.createInstance(table);

		try {
			// Any failure is printed and swallowed, which leaves the table with no rows.
			dataSource = new ListPageDataSource(ClientSettings.getInstance().getListeners());
			pager = new Paginator(dataSource, pageSize);
			// Page numbers start at 1, so this loads the first pageSize listeners.
			model.setRows(pager.queryPage(1));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class ProtocolTableModel extends ObjectTableModel {
		public ProtocolTableModel() {
			// Two columns, protocol (100 wide, left-aligned) and port (250 wide); getValueAt
			// indexes them as 0 and 1.
			columns = new ColumnDef[]{new ColumnDef(Messages.lookup("protocol"), 100, JLabel.LEFT),
					new ColumnDef(Messages.lookup("port"), 250),};
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Rows are expected to be Endpoint objects; any other type fails this cast.
			Endpoint endpoint = (Endpoint) rows.get(row);

			switch (col) {
				case 0 :
					return endpoint.getProtocol();
				case 1 :
					// L2TP over IPsec rows show the fixed text "500,4500" instead of the
					// endpoint's own port; every other protocol shows its port as an Integer.
					if (endpoint.getProtocol().equalsIgnoreCase("L2TP(IPsec)")) {
						return "500,4500";
					} else {
						return new Integer(endpoint.getPort());
					}
				default :
					return null;

			}
		}
	}
}
