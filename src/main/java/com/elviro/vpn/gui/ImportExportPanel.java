package com.elviro.vpn.gui;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.FormPanel;
import com.elviro.vpn.common.SslSetup;
import compress.ZipUtils;
import i18n.Messages;
import app.net3.ProxySocketFactory;
import app.access.WorkModePanel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Panel allow to import and export a configuration of the client.
 */
public class ImportExportPanel extends FormPanel {
	///////////////////////////////////////////////////////////////////
	// Class Private Data Fields
	///////////////////////////////////////////////////////////////////
	
	/** export button object.*/
	private JButton				exportButton = new JButton();
	
	/** import button object.*/
	private JButton 				importButton = new JButton();

	/** import profile file*/
	private static File 			importFolder = null;

	/** import profile list*/
    private JList 					importList = null;

    ///////////////////////////////////////////////////////////////////
	// Constructor Methods and related methods
	///////////////////////////////////////////////////////////////////

    /**
     * Constructor method create instance of this class.
     */
    public ImportExportPanel() {
    	// Field initializers have already run here, so both buttons exist when buildPanel wires
    	// them.
    	buildPanel();
    }

    @Override
    public void buildPanel() {
        // Runs before the placement below, which uses the inherited constraints and contentPanel.
        super.buildPanel();

		// Import goes in column 0 and export in column 1 of the same single row.
		constraints.gridheight = 1;
		constraints.gridwidth  = 1;
		constraints.gridx 	   = 0;
		constraints.gridy 	   = 0;
		contentPanel.add(importButton, constraints);
		importButton.setText(Messages.lookup("importString"));
		importButton.addActionListener(this);
		// actionPerformed compares against these command strings, so change both together.
		importButton.setActionCommand("import");

		constraints.gridx++;
		contentPanel.add(exportButton, constraints);
		exportButton.setText(Messages.lookup("export"));
		exportButton.addActionListener(this);
		exportButton.setActionCommand("export");
    }
    
    private JScrollPane buildImportList() {
    	JScrollPane scroll = null;
    	
        if (importList == null) {
        	File fpath = new File("./db");
			File[] files = fpath.listFiles();
            importList = new JList(fpath.listFiles());
            importList.setName("Import List");
            importList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            scroll = new JScrollPane(importList);
        }
        
        return scroll;
    }
    
    
    ///////////////////////////////////////////////////////////////////
	// Import and Export Methods
	///////////////////////////////////////////////////////////////////
    
    /**
     * Private method to run exports configuration. 
     */
    private static void runExport() {
    	// update setting from login dialog
    	LoginDialog.getInstance((Frame) VpnMainFrame.getInstance()).saveSettings();

    	// Settings are saved first so the zipped files hold the values currently in the login
    	// dialog.
    	ZipUtils ziputil = new ZipUtils(true);
    	// The proposed name is "VPN-X_Client_Setting_" followed by 11 random characters, so
    	// repeated exports do not suggest the same name.
    	String filename = FileDialogs.showDialog(1,
				".cfg",
				"VPN-X_Client_Setting_" + CommonUtils.randomString(11), 
				Messages.lookup("export"));
		
		// Null means the dialog was cancelled, and nothing is written.
		if (filename == null) {
			return;
		}
		
		// The check is case-sensitive: "backup" becomes "backup.cfg", "a.cfg" stays as it is, and
		// "a.CFG" becomes "a.CFG.cfg".
		if (!filename.endsWith(".cfg")) {
			filename = filename + ".cfg";
		}
		
		ziputil.zipFile(filename, "config_client.properties");
		ziputil.zipFile(filename, "default");
		// Both entries go into the one archive named above. finishZip must follow the last zipFile
		// call.
		ziputil.finishZip();
    }
    
    /**
     * Run function to import an configuration from an other source.
     * 
     * @param filename source filename of the configuration.
     */
    public static void runImport(String filename) {
		// A given filename skips the dialog, so callers can import a known file directly.
		if (filename == null) {
			filename = FileDialogs.showDialog(0, 
					".cfg",
					null, 
					Messages.lookup("importString"));
		}
    	
		if (filename == null) {
			return;
		}

		// The steps below are ordered: files are unpacked before they are loaded, and the
		// dependents refresh only after the load.
		ZipUtils ziputil = new ZipUtils(false);

		// 1) restore the setting
    	ziputil.unzip(filename, "./");
    	
    	// 2) load the restored settings
    	LoginDialog.getInstance((Frame) VpnMainFrame.getInstance()).loadSettings(true);
    	
    	// 3) update changes in objects
    	ProxySettingsPanel.getInstance().initData();
    	CommandHistory.getInstance().initData();
    	WorkModePanel.getInstance().refresh();
    	SslSetup.resetSsl();
    	ProxySocketFactory.getInstance().reset();
    }
    
    ///////////////////////////////////////////////////////////////////
	// Overriding Methods
	///////////////////////////////////////////////////////////////////

    /**
     * Override function to check current action is export or import.
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // The super call runs before the inherited actionCommand field is read below.
        super.actionPerformed(ae);
        
        // Commands other than these two are ignored here.
        if (actionCommand.equals("export")) {
			runExport();
        }
        else if (actionCommand.equals("import")) {
			// Null makes runImport ask the user for the file.
			runImport(null);
        }
    }	// actionPerformed
}
