/*
 * Builds one tab per proxy instance id listed in MainFrame.properties. Each tab holds a panel for
 * that instance's type above an AdvancedProxyConfig, and every panel created is recorded. On Save,
 * each panel writes its fields back through saveSettings; then MainFrame.properties goes to the
 * server through MainFrame.configClient and the outcome is reported. With no properties loaded,
 * the window shows no tabs, only the button.
 */
package admin.gui;

import config.AppLifecycle;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The settings of every proxy instance that the admin server sent (MainFrame.properties), one tab
 * for each: the panel of the instance's type above its listen address and access control. Save
 * hands all the settings back to the server.
 */
public class ProxyConfigPanel extends JPanel implements ActionListener {
    private JTabbedPane tabs = new JTabbedPane();
    /**
     * Holds every panel of every tab, in creation order, so Save can reach them all.
     */
    private Vector panels = new Vector();

    public ProxyConfigPanel() {
        setLayout(new BorderLayout());
        if (MainFrame.properties != null) {
            for (String id : AppLifecycle.getInstanceIds(MainFrame.properties)) {
                JPanel tab = new JPanel(new BorderLayout());
                tab.add(addPanel(newPanel(id), id), BorderLayout.NORTH);
                tab.add(addPanel(new AdvancedProxyConfig(), id), BorderLayout.CENTER);
                tabs.add(id, tab);
            }
        }
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(this);
        JPanel buttons = new JPanel();
        buttons.add(saveButton);
        add(tabs, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private static BaseConfigPanel newPanel(String id) {
        // The type is the part of the id before '('. An id without '(' makes indexOf return -1 and
        // substring throw. A type not listed here falls back to ProxyConfigBase.
        String type = id.substring(0, id.indexOf('('));
        if (type.equals("http_proxy")) {
            return new HttpProxyConfig();
        } else if (type.equals("socks")) {
            return new SocksProxyConfig();
        } else if (type.equals("telnet_proxy")) {
            return new TelnetProxyConfig();
        } else if (type.equals("ftp_proxy")) {
            return new FtpProxyPanel();
        } else if (type.equals("transparent_proxy")) {
            return new TransparentProxyPanel();
        }
        return new ProxyConfigBase();
    }

    /** Shows the settings of the instance id in the panel. */
    private BaseConfigPanel addPanel(BaseConfigPanel panel, String id) {
        // The order matters: the object name selects the instance's keys before the properties are
        // accepted, and buildPanel must create the components before loadSettings fills them.
        panel.getConfig().setObjectName(id);
        panel.accept(MainFrame.properties);
        panel.buildPanel();
        panel.loadSettings();
        panels.addElement(panel);
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (int i = 0; i < panels.size(); i++) {
            ((BaseConfigPanel) panels.elementAt(i)).saveSettings();
        }
        // A return value of 0 from processProperties counts as success; any other value shows the
        // error dialog.
        if (MainFrame.configClient.processProperties(MainFrame.properties) == 0) {
            JOptionPane.showMessageDialog(this, "The proxy settings are saved.");
        } else {
            JOptionPane.showMessageDialog(this, "Save failed, please check network.", "Error message",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
