/*
 * Static backup and restore steps. A restore must run prepare, then restore: prepare closes the
 * database, and restore unzips over the working directory, reloads the settings and ends the
 * program.
 */
package backup;

import app.data.Database;

import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.gui.VpnMainFrame;

import compress.ZipUtils;

import i18n.Messages;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Backs up and restores the server's data in the working directory: the user database (db), the
 * USB key store (usbstore) and the settings, in one zip file (.bck).
 */
public class BackupRestore {
	/**
	 * These names are relative to the working directory.
	 */
	private static final String[] DATA = { "db", "usbstore", "config_client.properties" };

	public static void backup(String file) {
		ZipUtils zip = new ZipUtils(true);
		boolean written = false;
		for (int i = 0; i < DATA.length; i++) {
			// Each existing item is added to the same zip file, and missing ones are skipped. If
			// none exists, finishZip is not called.
			if (new File(DATA[i]).exists()) {
				zip.zipFile(file, DATA[i]);
				written = true;
			}
		}
		if (written) {
			zip.finishZip();
		}
	}

	/**
	 * Closes the user database, so that restore can replace its files.
	 */
	public static void prepare() {
		Database.getSessionFactory().close();
	}

	/**
	 * Unpacks the backup over the data and ends the program: the next start reads the restored
	 * data.
	 */
	public static void restore(String file) {
		// Extracts into user.dir, the same directory the names in DATA resolve against.
		new ZipUtils(false).unzip(file, System.getProperty("user.dir"));
		// The exit saves the window geometry into the restored settings, not over them.
		ConfigManager.reloadConfig();
		JOptionPane.showMessageDialog(VpnMainFrame.getInstance(), Messages.lookup("restoreDone"),
				Messages.lookup("restore"), JOptionPane.INFORMATION_MESSAGE);
		// The program ends here, so the database closed by prepare is not reopened in this run.
		VpnMainFrame.exitWithCode(0, true);
	}
}
