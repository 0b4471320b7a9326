/*
 * Abstract Swing panel that lays out a CRUD toolbar above a scrollable table and a pagination bar
 * below it. A subclass builds the parts in createComponents, and buildUi then wires them so that
 * every change event from the table model makes the page bar re-read the Paginator's state.
 */
package pagination;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import app.paging.PageDao;
import app.paging.Paginator;

/**
 * 表格界面基类 <br>
 * 表格以ObjectTableModel 为模型，表格下方带分页按钮，
 * 上方带CrudPanel增、删、查、改工具条 在createComponents()方法中创建表格、分页条和工具条
 * 
 */
public abstract class BaseTablePanel extends JPanel {

	protected SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	protected ObjectTableModel model = null;

	protected StripedTable table = null;

	/**
	 * Read once per instance from the client configuration, with a fallback of 100. Field
	 * initializers run before subclass constructors, so createComponents can already use it.
	 */
	protected int pageSize = CommonUtils.getDefaultPageSize();

	protected PageDao dataSource  ;
	
	protected Paginator pager ;

	/**
	 * 底部的分页条
	 */
	protected PaginationPanel pageBar = null;

	/**
	 * 顶部的增加、删除、查询、修改条
	 */
	protected CrudPanel listPanel = null;

	protected abstract void createComponents();

	protected void buildUi() {
		// createComponents must assign table, pageBar and listPanel, and model must be non-null
		// after it, because all of them are added or listened to below.
		createComponents();

		JPanel pPanel = new JPanel(new BorderLayout());

		pPanel.add(listPanel, BorderLayout.NORTH);
		pPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		pPanel.add(pageBar, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(pPanel, BorderLayout.CENTER);

		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent event) {
				pageBar.setPageState(pager);
			}
		});
		// Fires once so the page bar shows the initial pager state before any data change arrives.
		model.fireTableDataChanged();
	}

	public CrudPanel getListPanel() {
		return listPanel;
	}
}
