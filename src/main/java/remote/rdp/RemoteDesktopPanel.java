/*
 * Dialog panel that edits a per-host settings file under the remote directory and launches the
 * platform's remote desktop client on it. The constructor builds the widgets first and then runs
 * initData, which needs them, to load or default the file values, set the checkboxes from them and
 * save. onOk writes the checkbox and address values back, saves, and starts mstsc, remmina or the
 * macOS client depending on OsDetector.
 */
package remote.rdp;

import com.elviro.common.OsDetector;
import com.elviro.common.ui.OkCancelPanel;

import shell.CommandRunner;

import i18n.Messages;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RemoteDesktopPanel extends OkCancelPanel {

	/**
	 * host
	 */
	private String host = "";

	/**
	 * the address field
	 */
	private JTextField addressField = null;

	/**
	 * is console
	 */
	private JCheckBox consoleCheck = null;

	/**
	 * is advanced
	 */
	private JCheckBox advencedCheck = null;

	/**
	 * config
	 */
	private RdpConfigFile config = null;

	/**
	 * RDP connect to console
	 */
	private static final String RDP_CONSOLE = "connect to console";
	/**
	 * RDP show advanced
	 */
	private static final String RDPSHOWADVANCED = "showadvanced";

	/**
	 * new RemoteDesktopPanel
	 * 
	 * @param host
	 */
	public RemoteDesktopPanel(String host) {
		super();
		this.host = host;
		buildPanel();
		// initData must follow buildPanel because it writes to addressField and both checkboxes.
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		addressField.setText(host);

		// The path is relative to the working directory, giving each host its own file, e.g.
		// remote/10.0.0.5.rdp where the separator is "/".
		String file = "remote" + File.separator + host + ".rdp";
		config = new RdpConfigFile(file);

		String value = config.getSetting("full address");
		if (null == value) {
			// This placeholder is replaced on the next statement, so a missing address ends up as
			// the host.
			config.setStringSetting("full address", "remoteIP");
			value = host;
		}
		config.setStringSetting("full address", value);

		String userName = config.getSetting("username");
		if (null == userName) {
			config.setStringSetting("username", "administrator");
		}

		// connect to console
		value = config.getSetting(RDP_CONSOLE);
		// Any stored value other than "0" checks the box.
		if (null == value || value.equals("0")) {
			consoleCheck.setSelected(false);
		} else {
			consoleCheck.setSelected(true);
		}
		// advenced
		value = config.getSetting(RDPSHOWADVANCED);
		if (null == value || value.equals("0")) {
			advencedCheck.setSelected(false);
		} else {
			advencedCheck.setSelected(true);
		}
		// Forced to 0 and saved on every open, whatever the file held.
		config.setIntSetting("enablecredsspsupport", "0");
		config.save();
	}

	/**
	 * build the panel
	 */
	@Override
	public void buildPanel() {
		super.buildPanel();

		okButton.setText(Messages.lookup("connect"));

		JLabel label = new JLabel(Messages.lookup("remote") + " IP");
		contentPanel.add(label, constraints);

		// Labels sit in column 0 and inputs in column 1 of the superclass grid, one row per field;
		// gridx is reset to 0 on exit.
		constraints.gridx = 1;
		addressField = new JTextField();
		contentPanel.add(addressField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;

		label = new JLabel(Messages.lookup("advanced"));
		contentPanel.add(label, constraints);

		constraints.gridx = 1;
		advencedCheck = new JCheckBox();
		contentPanel.add(advencedCheck, constraints);

		// connectConsoleSession
		constraints.gridx = 0;
		constraints.gridy++;
		label = new JLabel(Messages.lookup("vpn", "connectConsoleSession"));
		contentPanel.add(label, constraints);

		constraints.gridx = 1;
		consoleCheck = new JCheckBox();
		contentPanel.add(consoleCheck, constraints);

		constraints.gridx = 0;
	}

	/**
	 * ok
	 */
	@Override
	protected void onOk() {

		// showadvanced
		config.setIntSetting("showadvanced", advencedCheck.isSelected() ? "1" : "0");
		String addr = addressField.getText().trim();
		if (OsDetector.isMac()) {
			config.setStringSetting("full address", addr.replace("/console", "") + consoleArgument());
		} else {
			config.setStringSetting("full address", addr);
		}
		config.save();
		if (OsDetector.isWindows()) {
			// mstsc gets /edit when advanced is checked, then the quoted file path; the OS checks
			// are separate ifs, not a chain.
			CommandRunner.run(true, "mstsc  " + consoleArgument() + (advencedCheck.isSelected() ? " /edit " : " ") + "\"" + config.getAbsolutePath()
					+ "\"");
		}
		if (OsDetector.isLinux()) {
			// remmina opens the file for editing with -e or connects with -c; the path is passed
			// unquoted.
			CommandRunner.run(true, "remmina  " + (advencedCheck.isSelected() ? " -e " : " -c ") + config.getAbsolutePath());
		}
		if (OsDetector.isMac()) {
			String cmds[] = new String[] { "open", "-na", "Remote Desktop Connection", "--args", config.getAbsolutePath() };
			String cmdsEdit[] = new String[] { "open", "-na", "Remote Desktop Connection", "--args", "-e", config.getAbsolutePath() };
			CommandRunner.run(advencedCheck.isSelected() ? cmdsEdit : cmds);
		}
	}

	/**
	 * connect to the console,if this check is true
	 * 
	 * @return connect to the console
	 */
	private String consoleArgument() {
		// Besides returning the client argument, this records the choice in the connect to console
		// setting, which reaches disk at the next save.
		if (consoleCheck.isSelected()) {
			config.setIntSetting(RDP_CONSOLE, "1");
			if (OsDetector.isWindowsVistaOrNewer() || OsDetector.isWindowsXpSp3()) // newer versions
				return " /admin ";
			else
				return " /console ";
		} else {
			config.setIntSetting(RDP_CONSOLE, "0");
			return " ";
		}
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
		this.host = host;
		// The config file stays the one chosen for the host given at construction; only the
		// address field changes.
		addressField.setText(host);
	}

}
