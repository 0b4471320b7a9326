/*
 * Shows the installed license's type, holder details, concurrent user limit and expiry in a
 * read-only form, and lets the user replace the license file. buildPanel lays out the form and
 * ends by calling initData, which reads LicenseInfo from the shared FeatureFlags singleton and
 * sets fields, icons and colours. A new file goes through installLicenseFile, which copies it into
 * place, reloads FeatureFlags and calls initData again on this same singleton panel.
 * showLicenseType also passes the licensed speeds to the download and upload RateThrottle
 * instances.
 */
package vpn.license;

import features.FeatureFlags;
import licensing.LicenseInfo;

import app.file.FileUtils;

import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.FormPanel;
import com.elviro.common.ui.NavigationPanel;
import com.elviro.common.ui.viewer.BrowserLauncher2;
import com.elviro.vpn.gui.ButtonIcons;
import com.elviro.vpn.gui.VpnMainFrame;

import i18n.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import app.net3.RateThrottle;

public class LicensePanel extends FormPanel implements ActionListener {

    private JTextField expirationField = new JTextField();
    private JTextField licenseTypeField = new JTextField();
    private JTextField userNameField = new JTextField();
    private JTextField emailField = new JTextField();
    private JTextField phoneField = new JTextField();
    private JTextField concurrentUsersField = new JTextField();
    private JButton typeButton = new JButton();
    /**
     * The header button belongs to the NavigationPanel singleton, so this panel changes its icon,
     * tooltip and visibility and attaches the feature dialog to it.
     */
    private JButton headerButton = NavigationPanel.getInstance().getSpareButtonB();
    private JButton updateButton = new JButton(Messages.lookup("vpn","updateLicense"));
    private JEditorPane infoPane = null;

    /**
     * Eager creation runs buildPanel and initData at class load, so FeatureFlags is read for
     * license info at that point.
     */
    private static LicensePanel instance = new LicensePanel();

    public static LicensePanel getInstance() {
        return instance;
    }

    private LicensePanel() {
    	super();
    	buildPanel();
        setToolTipText(Messages.lookup("vpn","dragToInstallLicenseFile"));
    }

    @Override
    public void buildPanel() {
        super.buildPanel();

        // Each row follows one pattern: label at gridx 0, field at the next column, and gridy
        // advanced before the next row.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(new JLabel(Messages.lookup("vpn", "licenseType")), constraints);
        constraints.gridx ++;
        licenseTypeField.setEditable(false);
        contentPanel.add(licenseTypeField, constraints);

        constraints.gridy++;
        // Column 1 with no label places the type button under the license type field, and NONE
        // keeps it at its natural size.
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.NONE;
        typeButton.setToolTipText("");
        typeButton.setIcon(ButtonIcons.getIcon("basic64"));

        ActionListener dialogListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Features are reloaded on every click, just before the modal dialog opens, so
                // they reflect flags reloaded by a later license install.
                BaseDialog dlg = new BaseDialog(FeatureList.getInstance());
                FeatureList.getInstance().loadFeatures();
                dlg.pack();
                dlg.setModal(true);
                dlg.setVisible(true);
            }
        };
        typeButton.addActionListener(dialogListener);
        headerButton.addActionListener(dialogListener);

        contentPanel.add(typeButton, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(new JLabel(Messages.lookup("userName")), constraints);
        constraints.gridx ++;
        userNameField.setEditable(false);
        contentPanel.add(userNameField, constraints);

        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(new JLabel(Messages.lookup("email")), constraints);
        constraints.gridx ++;
        emailField.setEditable(false);
        contentPanel.add(emailField, constraints);

        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(new JLabel(Messages.lookup("phone")), constraints);
        constraints.gridx ++;
        phoneField.setEditable(false);
        contentPanel.add(phoneField, constraints);

        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(new JLabel(Messages.lookup("vpn", "licenseConcurrentUserNumber")), constraints);
        constraints.gridx ++;
        concurrentUsersField.setEditable(false);
        contentPanel.add(concurrentUsersField, constraints);

        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(new JLabel(Messages.lookup("vpn", "licenseExpiration")), constraints);
        constraints.gridx ++;
        expirationField.setEditable(false);
        contentPanel.add(expirationField, constraints);

        constraints.gridy++;
        constraints.gridx = 0;
        contentPanel.add(new JLabel(Messages.lookup("vpn", "updateLicense")), constraints);
        constraints.gridx ++;
        updateButton.setIcon(ButtonIcons.getIcon("refresh64"));
        // Fill is switched off only for this button and restored straight after, because the rows
        // that follow expect HORIZONTAL.
        constraints.fill = GridBagConstraints.NONE;
        contentPanel.add(updateButton, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        updateButton.addActionListener(this);
        updateButton.setToolTipText(Messages.lookup("vpn","updateLicenseWarning"));

        constraints.gridy++;
        constraints.gridx = 0;
        // The info pane spans both columns; gridwidth is left at 2 because nothing is added after
        // it.
        constraints.gridwidth = 2;
        infoPane = new JEditorPane("text/html", "");
        contentPanel.add(infoPane, constraints);
        infoPane.setEditable(false);
        infoPane.setText(Messages.lookup("vpn", "getLicenseFromElviRo"));
        infoPane.addHyperlinkListener(new HyperlinkListener() {
        	public void hyperlinkUpdate(HyperlinkEvent event) {
        		if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        			BrowserLauncher2 browser = new BrowserLauncher2();
        			URL url = event.getURL();
        			// When an href cannot form a URL, getURL returns null, so the raw description
        			// text is opened instead.
        			if( url == null && event.getDescription() != null )  {
        				browser.openUrl(event.getDescription());
        			} else {
        				browser.openUrl(url);
        			}
        		}
        	}

        });

        // initData runs last so every field it fills already exists.
        initData();
    }

    /**
     * The label text is the message for keyString, then Messages.serverSuffix(), then the
     * "license" message. Title, button text and header button change only when the main frame has
     * a non-empty tag, while the throttle rates below are set in every case.
     */
    private void showLicenseType(String keyString, String iconName) {
        if( ! VpnMainFrame.getInstance().getTag().equals("") ) {
            VpnMainFrame.getInstance().setTitle(VpnMainFrame.getInstance().getTag()
                    + "(" + Messages.lookup(keyString) + Messages.serverSuffix() + Messages.lookup("license") + ")");
            typeButton.setToolTipText(Messages.lookup(keyString) + Messages.serverSuffix() + Messages.lookup("license"));
            typeButton.setText(Messages.lookup(keyString) + Messages.serverSuffix() + Messages.lookup("license"));
            headerButton.setIcon(ButtonIcons.getIcon(iconName));
            headerButton.setToolTipText(Messages.lookup(keyString) + Messages.serverSuffix() + Messages.lookup("license"));
            headerButton.setVisible(true);
        }

        RateThrottle.getInstance("download").setMaxRate(FeatureFlags.getInstance().getDownloadSpeed());
        RateThrottle.getInstance("upload").setMaxRate(FeatureFlags.getInstance().getUploadSpeed());
    }

    @Override
    public void initData() {
        LicenseInfo licenseInfo = FeatureFlags.getInstance().getLicenseInfo();

        licenseTypeField.setText(licenseInfo.getLicenseType().toUpperCase());

        // Business matches as a substring, so any type containing BUSINESS counts; every other
        // type must match exactly after upper-casing, and business is tested first.
        if( licenseInfo.getLicenseType().toUpperCase().indexOf("BUSINESS") >= 0 ) {
            typeButton.setIcon(ButtonIcons.getIcon("business64"));
            showLicenseType("business", "business32");
        } else if( licenseInfo.getLicenseType().toUpperCase().equals("PROFESSIONAL") ) {
            typeButton.setIcon(ButtonIcons.getIcon("prof64"));
            showLicenseType("professional", "prof32");
        } else if( licenseInfo.getLicenseType().toUpperCase().equals("BASIC") ||
        		   licenseInfo.getLicenseType().toUpperCase().equals("PERSONAL") ) {
            typeButton.setIcon(ButtonIcons.getIcon("basic64"));
            showLicenseType("basic", "basic32");
        } else if( licenseInfo.getLicenseType().toUpperCase().equals("EVALUATION")
                || licenseInfo.getLicenseType().toUpperCase().equals("TEST") ) {
            typeButton.setIcon(ButtonIcons.getIcon("test64"));
            showLicenseType("evaluation", "test32");
        } else if( licenseInfo.getLicenseType().toUpperCase().equals("FREE") ) {
            typeButton.setIcon(ButtonIcons.getIcon("free64"));
            showLicenseType("free", "free32");
        } else if( licenseInfo.getLicenseType().toUpperCase().equals("GIFT") ) {
            typeButton.setIcon(ButtonIcons.getIcon("gift64"));
            showLicenseType("gift", "gift32");
        } else {
            // An unrecognised type keeps whatever icon the button already has and skips
            // showLicenseType, so the title, header button and throttle rates stay as they were.
            logger.warn("Use default license type icon");
            // use default
        }

        // A failure here is logged and the field keeps its previous text, while the remaining
        // fields are still filled.
        try {
            String userName = licenseInfo.getUserName();
            userNameField.setText(userName);
        } catch( Exception e ) {
            logger.error(e, e);
        }

        emailField.setText(licenseInfo.getEmail());

        phoneField.setText(licenseInfo.getPhone());

        // Judge by license type
        if( licenseInfo.getLicenseType().equalsIgnoreCase("demo")
                || licenseInfo.getLicenseType().equals("") ) {
            // Shown for a demo type in any case or an empty type; an invalid license below can
            // make it visible again.
            infoPane.setVisible(true);
        } else {
            infoPane.setVisible(false);
        }

        // Above 1000 reads as unlimited; otherwise one less than the stored count is shown, e.g. 6
        // becomes "5".
        if( licenseInfo.getConcurrentUsers() > 1000 ) {
            concurrentUsersField.setText(Messages.lookup("unlimited"));
        } else {
        	concurrentUsersField.setText("" + (licenseInfo.getConcurrentUsers() - 1));
        }

        // An expiration of 0 means none. Colours are set on every branch because initData runs
        // again after each install and must clear an earlier red.
        if( licenseInfo.getExpiration() != 0 ) {
            expirationField.setText("" + licenseInfo.getExpirationTime());
            if( !FeatureFlags.getInstance().isLicenseValid() ) {
                expirationField.setForeground(Color.RED);
                updateButton.setForeground(Color.RED);
                infoPane.setVisible(true);
            } else {
                expirationField.setForeground(Color.BLACK);
                updateButton.setForeground(Color.BLACK);
            }
        } else {
            expirationField.setText(Messages.lookup("vpn", "noExpiration"));
            expirationField.setForeground(Color.BLACK);
            updateButton.setForeground(Color.BLACK);
        }
    }

    /**
     * Only names ending in .lic, in any case, are accepted. The file is copied to license_key.lic
     * in the working directory, and if the chosen file already is that file the copy is skipped
     * but the reload still happens. A failed copy returns early, so neither FeatureFlags nor the
     * form is refreshed.
     */
    public void installLicenseFile(File licenseFile) {
        if(licenseFile!=null && licenseFile.getName().toLowerCase().endsWith(".lic") ) {
            File dest = new File("license_key.lic");
            if( licenseFile.getAbsolutePath().equals(dest.getAbsolutePath()) ) {
                logger.info("The license file is already there.");
            } else {
                //Copy the file
                try{
                    FileUtils.copyFile(licenseFile, dest);
                } catch( Exception e2 ) {
                    logger.error("Copy license error!"+e2.getMessage());
                    return;
                }
            }

            // The reload must come before initData, which reads the license back from
            // FeatureFlags.
            FeatureFlags.getInstance().reload();
            initData();
        } else {
            logger.error("The file is not license key file.");
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent ) {
        super.actionPerformed(actionEvent);
        // Only clicks on the update button are handled here; other sources go to the superclass
        // alone.
        if( actionEvent.getSource().equals(updateButton)) {
            try{
                String filePath = FileDialogs.showDialog(0, false,
                    "license_key.lic", 0, null,
                    Messages.lookup("vpn", "updateLicense"),
                    "VPN-X " + Messages.lookup("license"));

                // cancel 
                if (filePath == null) return;

                File licenseFile = new File(filePath);

                // A path to a file that does not exist is ignored without any message.
                if( licenseFile.exists() ) {
                    installLicenseFile(licenseFile);
                }  	
            } catch( Throwable t ) {
                // Any Throwable, including an Error, disables the update button, and nothing in
                // this class enables it again.
                updateButton.setEnabled(false);
            }
        }
    }
}
