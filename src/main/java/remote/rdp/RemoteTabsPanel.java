package remote.rdp;

import com.elviro.common.ui.BaseDialog;
import com.elviro.vpn.gui.ButtonIcons;

import i18n.Messages;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class RemoteTabsPanel extends JPanel {

	/**
	 * the host
	 */
	private String host = "127.0.0.1";

	/**
	 * the tabs
	 */
	private JTabbedPane tabs = null;

	/**
	 * rdpPanel
	 */
	private RemoteDesktopPanel rdpPanel = null;
	/**
	 * textPanel
	 */
	private AddressPanel textPanel = null;
	/**
	 * remote frame
	 */
	private BaseDialog frame = null;

	/**
	 * One panel per host. Nothing in this class removes entries.
	 */
	private static List<RemoteTabsPanel> instances = new ArrayList<RemoteTabsPanel>();

	/**
	 * Returns the panel for the given host, creating it if none exists yet.
	 * 
	 * @param host
	 * @return the panel for the host
	 */
	public static RemoteTabsPanel getInstance(String host) {
		RemoteTabsPanel panel = null;
		if (instances.size() == 0) {
			panel = new RemoteTabsPanel(host);
			((List) instances).add(panel);
			return panel;
		} else {
			// Hosts match by exact, case-sensitive equals. The first panel created for a host is
			// reused.
			for (RemoteTabsPanel rp : (List<RemoteTabsPanel>) (List) instances) {
				if (rp.getHost().equals(host)) {
					return rp;
				}
			}
			panel = new RemoteTabsPanel(host);
			((List) instances).add(panel);
		}
		return panel;

	}

	/**
	 * 
	 * @param host
	 */
	private RemoteTabsPanel(String host) {
		super();
		this.host = host;
		init();
	}

	/**
	 * init the tabs
	 */
	public void init() {
		this.setLayout(new BorderLayout());
		this.setSize(300, 200);
		this.add(buildTabs(), BorderLayout.CENTER);
	}

	/**
	 * build the tabs
	 */
	private JTabbedPane buildTabs() {
		// Components are created once, and later calls return the same pane.
		if (tabs == null) {
			tabs = new JTabbedPane();
			ButtonIcons.loadDefaultIcons();
			rdpPanel = new RemoteDesktopPanel(host);
			textPanel = new AddressPanel();
			textPanel.setText(host);
			tabs.addTab(Messages.lookup("remote", "windowsRDP"), ButtonIcons.getIcon("windowsRDP"), rdpPanel);
		}
		return tabs;
	}

	/**
	 * show the frame
	 */
	public void showFrame() {

		// The dialog is created once and shown again on later calls.
		if (frame == null) {
			frame = new BaseDialog(this);
			frame.setIconImage(ButtonIcons.getIcon("remote32").getImage());
			frame.setTitle(Messages.lookup("remote", "remoteDesktop"));
			frame.setSize(600, 480);
		}
		frame.setVisible(true);
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		// getInstance matches on getHost, so after this the panel is found under the new host.
		this.host = host;
		rdpPanel.setHost(host);
	}

}
