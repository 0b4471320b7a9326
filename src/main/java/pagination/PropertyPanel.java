/*
 * Two-column name and value table panel over Proposal2 objects, with the toolbar built but hidden.
 * It starts from an empty in-memory paged source. Items are then added to or cleared from the
 * model directly, and each change fires a data change that also refreshes the page bar.
 */
package pagination;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JLabel;

import app.paging.Paginator;
import i18n.Messages;
import proposal.Proposal2;

/**
 * 属性表格界面，显示名称和值两列 <br>
 * 表格以ObjectTableModel 为模型，表格下方带分页按钮，顶部工具条隐藏
 * 
 */
public class PropertyPanel extends BaseTablePanel {

	public PropertyPanel() {
		// The model must exist before buildUi, because createComponents passes it to the table and
		// the page bar.
		model = new PropertyTableModel();
		buildUi();
		setPreferredSize(new Dimension(640, 480));
	}

	public void setColumnHeader(int colmunIndex, String columnName) {
		table.getColumnModel().getColumn(colmunIndex).setHeaderValue(columnName);
		// Also updates the ColumnDef name, because the header sorter rebuilds headers from
		// getColumnName and would otherwise bring the old name back.
		model.setColumnName(columnName, colmunIndex);
	}

	public void refresh() {
		model.fireTableDataChanged();
	}

	public void addItem(Proposal2 item) {
		model.addRow(item);
		refresh();
	}

	public void removeAll() {
		model.clearRows();
		refresh();
	}

	@Override
	protected void createComponents() {
		table = new StripedTable(model);
		pageBar = new PaginationPanel(model);
		listPanel = new DefaultCrudPanel(table);

		// 隐藏添加等按钮
		listPanel.setVisible(false);

		try {

			dataSource = new ListPageDataSource(new ArrayList());

			pager = new Paginator(dataSource, pageSize);

			// Loads page 1 of the empty list. Any failure is printed, and the model keeps its own
			// row list.
			model.setRows(this.pager.queryPage(1));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class PropertyTableModel extends ObjectTableModel {

		public PropertyTableModel() {
			ColumnDef columns[] = {new ColumnDef(Messages.lookup("name"),288,JLabel.LEFT ),
					new ColumnDef(Messages.lookup("value"), 318)};
			this.columns = columns;
		}

		/**
		 * Rows must be Proposal2. Column 0 gives the row's name, column 1 its value, and any other
		 * column gives null.
		 */
		public Object getValueAt(int row, int col) {
			Proposal2 object = (Proposal2) rows.get(row);
			Object obj = null;
			switch (col) {
			case 0:
				obj = object.getName();
				break;
			case 1:
				obj = object.getValue();
				break;
			}
			return obj;
		}

	}
}
