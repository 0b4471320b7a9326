/*
 * Shows the VPN access list as a paged table of peer names and their allow or deny action. The
 * model is installed before the UI is built; createComponents then wires the table, page bar and
 * WorkModePanel around it and loads page one. Action cells are computed per row from the blocking
 * state and drawn by the custom renderer.
 */
package app.access;

import app.logging.LogConfig;
import app.paging.Paginator;

import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.gui.ButtonIcons;

import i18n.Messages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

import pagination.BaseTablePanel;
import pagination.ColumnDef;
import pagination.ListPageDataSource;
import pagination.ObjectTableModel;
import pagination.PaginationPanel;
import pagination.StripedTable;

/**
 * This is the access list panel.
 */

public class AccessListManager extends BaseTablePanel {

	private static Logger log = LogConfig.getLogger(AccessListManager.class);
	
	private static AccessListManager instance = null;
	
	/**
	 * Draws the action column: Integer 1 as allow with the ok icon, any other Integer as deny with
	 * the block icon, centered on striped rows.
	 */
	DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
		// Left empty so the superclass render call does not write value.toString() as the text;
		// the Integer branch below sets the text instead.
		@Override
		public void setValue(Object value) {
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, 
		                                               Object value, 
		                                               boolean isSelected, 
		                                               boolean hasFocus, 
		                                               int row, 
		                                               int column) {

		    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		    if (value instanceof Integer) {
		    	if (((Integer)value).intValue() == 1) {
		    		setText(Messages.lookup("allow"));
		    		setIcon(ButtonIcons.getIcon("ok"));
		    	} else {
		    		setText(Messages.lookup("deny"));
		    		setIcon(ButtonIcons.getIcon("block"));
		    	}
		    }
		    setBackground(isSelected ? table.getSelectionBackground() : ((row % 2 == 0) ? Color.LIGHT_GRAY: Color.WHITE));
		    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		    if (value instanceof JButton) {
		    }
		    setHorizontalAlignment(SwingConstants.CENTER);
		    return this;
		  }
		};
	
	/**
	 * Creates the panel on the first call and returns that same panel afterwards.
	 */
	public static AccessListManager getInstance() {
		if (instance == null) instance = new AccessListManager();
		return instance;
	}
	
	@Override
	protected void createComponents() {
		table = new StripedTable(model);
		pageBar = new PaginationPanel(model);
		listPanel = new WorkModePanel(table);
		
		// A failure loading the access list is logged and the table is still built, with the
		// renderer installed below.
		try {
			// Set the data source for the paging
			dataSource = new ListPageDataSource(VpnManager.getInstance().getAccessList());
			pager = new Paginator(dataSource, pageSize);
			model.setRows(pager.queryPage(1));
		} catch (Exception ex) {
			log.error(ex, ex);
		}
		
		table.getTableHeader().getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
	}
	
	/**
	 * The model is assigned before buildUi(), since createComponents() hands it to the table, page
	 * bar and WorkModePanel.
	 */
	public AccessListManager() {
		model = new PeerTableModel();
		buildUi();
	}
	
	public void refresh() {
		model.fireTableDataChanged();
	}
	
	private class PeerTableModel extends ObjectTableModel {
		
		public PeerTableModel() {
			columns = new ColumnDef[] {
					new ColumnDef(Messages.lookup("peer"), 100, 2),					
					new ColumnDef(Messages.lookup("action"), 250)
			};
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			String peer = (String)rows.get(rowIndex);
			
			switch(columnIndex) {
			case 0:
				return peer;
			case 1:
				// Returns 0 for a blocked peer and 1 otherwise; the renderer turns 1 into allow
				// and 0 into deny.
				if (VpnManager.getInstance().isBlocked(peer)) {
					return new Integer(0);
				} else {
					return new Integer(1);
				}
			default:
				return null;
			}
		}
	}

}
