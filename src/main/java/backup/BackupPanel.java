/*
 * A FormPanel whose two buttons share one actionPerformed, told apart by action command. Each
 * button asks for a file through FileDialogs.showDialog and hands the chosen path to
 * BackupRestore.
 */
package backup;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.FormPanel;

import i18n.Messages;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The backup/restore tab: one button writes a backup file, the other restores one.
 */
public class BackupPanel extends FormPanel {
	private JButton backupButton = new JButton(Messages.lookup("backup"));
	private JButton restoreButton = new JButton(Messages.lookup("restore"));

	/**
	 * buildPanel adds the buttons, so it must run after construction. createPanel does both.
	 */
	public static JPanel createPanel() {
		BackupPanel panel = new BackupPanel();
		panel.buildPanel();
		return panel;
	}

	@Override
	public void buildPanel() {
		super.buildPanel();
		contentPanel.add(backupButton, constraints);
		backupButton.setActionCommand("backup");
		backupButton.addActionListener(this);
		// Moving gridx one column puts restore beside backup in the same row.
		constraints.gridx++;
		contentPanel.add(restoreButton, constraints);
		restoreButton.setActionCommand("restore");
		restoreButton.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// actionCommand is inherited from FormPanel and is read only after super.actionPerformed
		// has run.
		super.actionPerformed(ae);
		if (actionCommand.equals("backup")) {
			String file = FileDialogs.showDialog(1, ".bck", "backup_" + CommonUtils.getTimeString(11) + ".bck",
					Messages.lookup("backup"));
			if (file != null) {
				// The suffix is added only when it is missing: "mydata" becomes "mydata.bck", and
				// "x.bck" stays as it is.
				BackupRestore.backup(file.endsWith(".bck") ? file : file + ".bck");
			}
		} else if (actionCommand.equals("restore")) {
			String file = FileDialogs.showDialog(0, ".bck", null, Messages.lookup("restore"));
			if (file != null) {
				// prepare closes the database before restore overwrites its files. A cancelled
				// dialog, which gives null, does neither.
				BackupRestore.prepare();
				BackupRestore.restore(file);
			}
		}
	}
}
