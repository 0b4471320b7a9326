/*
 * Shows one list of user names inside a titled scroll pane. initData rebuilds it from
 * KeyBindingStore, keeping only bindings whose USB PID is "*". The panel is a lazily created
 * singleton.
 */
package sddongle;

import app.dradevio.KeyBindingStore;
import app.dradevio.UsbBindInfo;

import java.awt.BorderLayout;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * The "SD Dongle" tab of the dongle management tool: the users whose binding is not tied to one
 * token PID (PID "*", see UsbBindInfo.isAnyDevice), which the USB tab leaves out. Read from
 * KeyBindingStore; its "changedTime" entry has no PID and is no user.
 */
public class SdDonglePanel extends JPanel {

	private static SdDonglePanel instance = null;

	private DefaultListModel<String> users = new DefaultListModel<String>();

	/**
	 * Synchronized so that two first calls can't create two panels.
	 */
	public static synchronized SdDonglePanel getInstance() {
		if (instance == null) {
			instance = new SdDonglePanel();
		}
		return instance;
	}

	private SdDonglePanel() {
		setLayout(new BorderLayout());
		JScrollPane scroll = new JScrollPane(new JList<String>(users));
		scroll.setBorder(new TitledBorder("User Name"));
		add(scroll, BorderLayout.CENTER);
	}

	public void initData() {
		// Clearing first makes repeated calls rebuild the list instead of adding duplicates.
		users.clear();
		Enumeration names = KeyBindingStore.getUsers();
		while (names.hasMoreElements()) {
			String name = names.nextElement().toString();
			// Putting the literal first makes a null PID compare false instead of throwing.
			if ("*".equals(KeyBindingStore.get(name).getUsbPid())) {
				users.addElement(name);
			}
		}
	}
}
