/*
 * Builds a column of buttons, each carrying an action command. Every command except status is
 * passed on to the MainFrame's own actionPerformed. The status command asks the config client for
 * entry 0 and puts the reply in the frame's status line.
 */
package admin.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The left bar of the admin window: opens the proxy settings and the preferences, and shows the
 * state of the proxy instances in the status line.
 */
public class NavigationPanel extends JPanel implements ActionListener {
    private MainFrame frame;
    /**
     * The grid has one column, as many rows as there are buttons, and a 6-pixel gap between rows.
     */
    private JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 6));

    public NavigationPanel(MainFrame frame) {
        this.frame = frame;
        setLayout(new BorderLayout());
        addButton("Proxy server", "configproxyserver");
        addButton("Preferences", "preferencesconfig");
        addButton("Status", "status");
        add(buttons, BorderLayout.NORTH);
    }

    private void addButton(String text, String command) {
        JButton button = new JButton(text);
        button.setActionCommand(command);
        button.addActionListener(this);
        buttons.add(button);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (!e.getActionCommand().equals("status")) {
            frame.actionPerformed(e);
            return;
        }
        // A Hashtable reply is shown with its keys sorted by the TreeMap. Any other reply, null
        // included, is reported as no connection.
        Object status = MainFrame.configClient.lookupById(Integer.valueOf(0));
        frame.setStatusText(status instanceof Hashtable ? "Proxy status: " + new TreeMap((Hashtable) status)
                : "Status not available, please check network.");
    }
}
