/*
 * Provides the CRUD controls beneath the access table: a combo switches between black list (mode
 * 0) and white list (mode 1), an add dialog offers peers not yet listed, and delete removes the
 * selected entries. Each change goes to VpnManager, then saveConfig() and, for edits and mode
 * changes, applyChanges(). Choosing the white list with an empty table goes through
 * confirmWhitelistEmpty(), which may revert the combo.
 */
package app.access;

import pagination.CrudPanel;
import pagination.ObjectTableModel;

import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.FormPanel;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.gui.ButtonIcons;
import com.elviro.vpn.gui.VpnMainFrame;

import i18n.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import persistence.DataStore;

/**
 * This is the white list panel.
 */

public class WorkModePanel extends CrudPanel {
	
	private JComboBox workModeBox = new JComboBox();
	
	public static WorkModePanel instance = null;
	
	public static WorkModePanel getInstance() {
		return instance;
	}
	
	/**
	 * Rows are cleared and refilled from the reload, and the combo is then matched to the reloaded
	 * mode.
	 */
	public void refresh() {
		model.clearRows();
		VpnManager.getInstance().reload();
		for (String name : VpnManager.getInstance().getAccessList()) {
			model.addRow(name);
		}
		
		// Index 0 is the black list, index 1 the white list
		if (VpnManager.getInstance().getWorkMode() == 1)
			workModeBox.setSelectedIndex(1);
		else
			workModeBox.setSelectedIndex(0);
		
		// Runs after any save the item listener made if the combo selection changed above.
		VpnManager.getInstance().saveConfig();
		
		model.fireTableDataChanged();
	}
	
	public WorkModePanel(JTable table) {
		super(table);
		
		modifyButton.setVisible(false);
		
		workModeBox.addItem(Messages.lookup("vpn","blackList"));
		workModeBox.addItem(Messages.lookup("vpn","whiteList"));
		
		add(new JLabel("   "+Messages.lookup("vpn","workMode")));
		add(workModeBox);
		
		// The combo is set before the listener is added, so the initial selection writes no config
		// and applies nothing.
		if (VpnManager.getInstance().getWorkMode() == 1) {
			workModeBox.setSelectedIndex(1);
		} else {
			workModeBox.setSelectedIndex(0);
		}
		
		workModeBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					if (workModeBox.getSelectedIndex() == 0) {
						VpnManager.getInstance().setWorkMode(0);
					} else {
						// Check the user table
						if (model.getRowCount()==0) {
							// With no rows the switch is left to confirmWhitelistEmpty(), which
							// may also put the combo back to the black list.
							confirmWhitelistEmpty();
						} else {
							VpnManager.getInstance().setWorkMode(1);
						}
					}
					
					model.fireTableDataChanged();
					VpnManager.getInstance().saveConfig();
					VpnManager.getInstance().applyChanges();
		        }
			}
		});
		
		instance = this;
	}
	
	/**
	 * Returns at once when the black list is selected or the table has rows. Client mode sets mode
	 * 1 without asking; otherwise Yes (result 0) sets mode 1, and any other answer resets the
	 * combo to index 0, which fires the item listener again before mode 0 is set here.
	 */
	public void confirmWhitelistEmpty() {
		if (workModeBox.getSelectedIndex() == 0) return;

		if (model.getRowCount() == 0) {
			if (ClientSettings.getInstance().isClientMode()) {
				VpnManager.getInstance().setWorkMode(1);
			} else {
				if (JOptionPane.showConfirmDialog(VpnMainFrame.getInstance(),
						Messages.lookup("vpn","whitelistConfigWarning"),
						Messages.lookup("warning"),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, 
						ButtonIcons.getIcon("logo_128")) == 0) {
					VpnManager.getInstance().setWorkMode(1);
				} else {
					workModeBox.setSelectedIndex(0);
					VpnManager.getInstance().setWorkMode(0);
				}
			}
		}
	}
	
	@Override
	public void onAdd() {
		// The modal dialog blocks in setVisible until closed; the entry dialog adds rows to this
		// panel's model itself.
		FormPanel panel = new PeerEntryDialog(model);
		panel.buildPanel();
		JDialog dialog = new BaseDialog(panel);
		dialog.pack();
		dialog.setModal(true);
		dialog.setVisible(true);
	}
	
	@Override
	public void onModify() {
		// We disabled the button already, but just in case...
	}
	
	@Override
	public void deleteSelected() {
		// Which rows are selected?
		int[] rows = table.getSelectedRows();
		if (rows.length <= 0) return;
				
		// Entries are read and removed from VpnManager before any model row is dropped, so each
		// index still names its row.
		for (int cnt = rows.length; cnt > 0; cnt--) {
			String entry = (String)model.getRow(rows[cnt-1]);
			VpnManager.getInstance().removeEntry(entry);
		}
		
		// Goes from last to first: selected rows come in ascending order, so with rows {1,3} row 3
		// goes before 1; otherwise old row 3 would shift to index 2.
		for (int cnt = rows.length; cnt > 0; cnt--) {
			model.removeRow(rows[cnt - 1]);
		}
		
		model.fireTableDataChanged();
		
		VpnManager.getInstance().saveConfig();
		VpnManager.getInstance().applyChanges();
	}
	
	private class PeerEntryDialog extends OkCancelPanel {

		private JComboBox peerBox = new JComboBox();

		
		private ObjectTableModel model;
		private boolean confirmed = false;
		
		public PeerEntryDialog(ObjectTableModel model) {
			this.model = model;
			
			// Allow the list to be edited, so the user can add a new item.
			peerBox.setEditable(true);
			
			loadPeers();
		}	
		
		/**
		 * Fills the editable combo with names not already listed: client peers other than the
		 * local one when the local peer is a client, otherwise stored users other than the local
		 * display name. Index -1 leaves the box empty.
		 */
		private synchronized void loadPeers() {
			peerBox.removeAllItems();
			
			if (PeerInfo.getLocalInfo().isClient()) {
				PeerInfo[] peers = PeerInfo.snapshotPeers();
				for (int cnt = 0; cnt < peers.length; cnt++) {
					PeerInfo p = peers[cnt];
					if (p == null) continue;
					if (!VpnManager.getInstance().isListed(p.getDisplayName())
							&& p.isClient() && !p.isLocal())
						peerBox.addItem(p.getDisplayName());
				}
			} else {
				Iterator iter = DataStore.query("from User", (Hashtable)null);
				while (iter.hasNext()) {
					User u = (User)iter.next();
					if (!VpnManager.getInstance().isListed(u.getUsername())
							&& !PeerInfo.getLocalInfo().getDisplayName().equals(u.getUsername()))
						peerBox.addItem(u.getUsername());
				}
			}
			
			peerBox.setSelectedIndex(-1);
		}
		
		@Override
		public void buildPanel() {
			super.buildPanel();
			
			contentPanel.add(new JLabel(Messages.lookup("peer")), constraints);
			constraints.gridx++;
			contentPanel.add(peerBox, constraints);
		}
		
		public boolean isConfirmed() {
			return confirmed;
		}

		public void setConfirmed(boolean confirmed) {
			this.confirmed = confirmed;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			super.actionPerformed(e);
			try {
				// Blank or already listed names add nothing, but the config is still saved and
				// applied. If nothing was picked or typed, getSelectedItem() returns null and the
				// resulting exception is logged below.
				if (actionCommand.equals("ok")) {
					// Validate the entries
					String peer = peerBox.getSelectedItem().toString().trim();
					if (!peer.equals("") && !VpnManager.getInstance().isListed(peer)) {
						VpnManager.getInstance().addEntry(peer);
						model.addRow(peer);
					}
					
					VpnManager.getInstance().saveConfig();
					VpnManager.getInstance().applyChanges();
					
					model.fireTableDataChanged();
				}
			} catch (Exception ex) {
				logger.error(ex, ex);
				model.fireTableDataChanged();
			}
		}
		
	}

}
