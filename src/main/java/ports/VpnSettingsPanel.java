/*
 * Server-side VPN settings form with fields for the virtual address and netmask, client-to-client
 * access, an optional PPTP row, compression, bridging, a virtual DNS, network account registration
 * and an embedded listener-port table. initData reads ConfigManager properties into the fields and
 * updates the local PeerInfo bridge state. onOk, run by the only visible button, writes everything
 * back, pushes values into PeerInfo, starts or stops the DNS and PPTP managers and toggles
 * compression. It snapshots the properties before writing them so that a changed address, netmask
 * or listener list can prompt the user to restart the VPN controller. The PPTP row is built only
 * under the showPPTP, macOS and "pptp" feature condition, and initData and onOk touch its controls
 * only under the same test.
 */
package ports;

import features.FeatureFlags;

import i18n.Messages;

import com.elviro.common.OsDetector;
import com.elviro.common.ExtendedProperties;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.LongRangeDocument;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.DnsServerManager;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.VpnMainFrame;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import app.fenbenia.Ipv4AddressFieldAdapter;

import app.net3.Endpoint;

import compress.CleverCompress;

import vpn.pptp.PptpServerManager;

import pptp.ui.PptpConfigPanel;

public class VpnSettingsPanel extends OkCancelPanel {
	private Ipv4AddressFieldAdapter localIpField = new Ipv4AddressFieldAdapter();
	private Ipv4AddressFieldAdapter netmaskField = new Ipv4AddressFieldAdapter();
	private Ipv4AddressFieldAdapter bridgeIpField = new Ipv4AddressFieldAdapter();
	private Ipv4AddressFieldAdapter vdnsIpField = new Ipv4AddressFieldAdapter();
	private JCheckBox allowClientCheckBox = new JCheckBox();
	private JCheckBox vdnsCheckBox = new JCheckBox();
	private JCheckBox allowRegisterCheckBox = new JCheckBox();
	private JCheckBox bridgeCheckBox = new JCheckBox();
	/**
	 * Created lazily by getCompressionComboBox; buildPanel calls that getter, so onOk can use the
	 * field directly.
	 */
	private JComboBox compressionComboBox = null;
	private JCheckBox pptpCheckBox = new JCheckBox();
	/**
	 * Stays null unless the PPTP row is built, which is why every access is guarded by the same
	 * condition.
	 */
	private JButton pptpConfigButton = null;
	private JTextField flowControlField = new JTextField();
	/**
	 * Formatted listener list, captured in initData and replaceable through setMultiListener; onOk
	 * saves this string and compares it with the stored value.
	 */
	private String multiListener = "";

	private static VpnSettingsPanel instance = null;

	public static VpnSettingsPanel getInstance() {
		if (instance == null) {
			instance = new VpnSettingsPanel();
		}
		return instance;
	}

	private VpnSettingsPanel() {
		buildPanel();
		// With cancel hidden, the panel has no reload action; apply is the only button.
		cancelButton.setVisible(false);
		okButton.setText(Messages.lookup("apply"));

		initData();
	}

	@Override
	public void buildPanel() {
		buttonPosition = "North";
		super.buildPanel();

		// The shared constraints are mutated row by row, so this fill, and any later gridwidth or
		// weighty, carries over to every component added afterwards.
		constraints.fill = GridBagConstraints.BOTH;

		contentPanel.add(new JLabel(Messages.lookup("vpn", "vpnServerIPAddress")), constraints);

		constraints.gridx++;
		contentPanel.add(this.localIpField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "vpnNetmask")), constraints);

		constraints.gridx++;
		contentPanel.add(this.netmaskField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "clientCanAccessEachOther")), constraints);

		constraints.gridx++;
		contentPanel.add(this.allowClientCheckBox, constraints);

		// This is the only place the PPTP checkbox gets a listener and the config button gets
		// created.
		if ((ConfigManager.getBoolean("showPPTP", false)) & OsDetector.isMac()
				&& FeatureFlags.getInstance().hasFeature("pptp")) {

			constraints.gridx = 0;
			constraints.gridy++;
			contentPanel.add(new JLabel(Messages.lookup("vpn", "supportPPTPClient")), constraints);

			constraints.gridx++;
			contentPanel.add(this.pptpCheckBox, constraints);
			pptpCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					JCheckBox pptpSourceCheckbox = (JCheckBox) e.getSource();
					// The config button is usable only while PPTP support is ticked.
					pptpConfigButton.setEnabled(pptpSourceCheckbox.isSelected());
				}
			});

			// gridx is not reset, so the button sits in column 1 under the PPTP checkbox.
			constraints.gridy++;
			pptpConfigButton = new JButton("PPTP" + Messages.serverSuffix() + Messages.lookup("config"));
			contentPanel.add(pptpConfigButton, constraints);
			pptpConfigButton.addActionListener(new ActionListener() {
				/**
				 * Single click pops up dialog
				 */
				public void actionPerformed(ActionEvent e) {
					// Each click builds a new PptpConfigPanel; setModal is called before
					// setVisible, so setVisible blocks until the dialog closes.
					BaseDialog dialog = new BaseDialog(new PptpConfigPanel());
					dialog.pack();
					dialog.setModal(true);
					dialog.setVisible(true);
				}
			});
		}

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("compression")), constraints);

		constraints.gridx++;
		contentPanel.add(this.getCompressionComboBox(), constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "useBridge")), constraints);

		constraints.gridx++;
		contentPanel.add(bridgeCheckBox, constraints);
		bridgeCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent arg0) {
				JCheckBox checkBox = (JCheckBox) arg0.getSource();
				// The bridge IP field is editable only while bridging is ticked; the VDNS checkbox
				// below works the same way for its field.
				if (checkBox.isSelected()) {
					bridgeIpField.setEnabled(true);
				} else {
					bridgeIpField.setEnabled(false);
				}
			}

		});

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "bridgeIP")), constraints);

		constraints.gridx++;
		contentPanel.add(bridgeIpField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "useVDNS")), constraints);

		constraints.gridx++;
		contentPanel.add(vdnsCheckBox, constraints);
		vdnsCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent arg0) {
				JCheckBox checkBox = (JCheckBox) arg0.getSource();
				if (checkBox.isSelected()) {
					vdnsIpField.setEnabled(true);
				} else {
					vdnsIpField.setEnabled(false);
				}
			}

		});

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "vdnsIP")), constraints);

		constraints.gridx++;
		contentPanel.add(vdnsIpField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "allowRegisterAccountFromNetwork")), constraints);

		constraints.gridx++;
		contentPanel.add(allowRegisterCheckBox, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		// gridwidth stays 2 for the rest of the layout, so both the separator label and the port
		// table span both columns.
		constraints.gridwidth = 2;
		contentPanel
				.add(
						new JLabel(
								"-------------------" + Messages.lookup("vpn", "aboutMultiListenerPortSetting")
										+ "------------------------------"),
						constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		// weighty 1 gives the embedded port table all extra vertical space.
		constraints.weighty = 1;
		contentPanel.add(ServicePortPanel.getInstance(), constraints);

		/**
		 * global flowcontrol document
		 */
		LongRangeDocument doc = new LongRangeDocument(false, 0L, 1000000L);
		flowControlField.setDocument(doc);
	}

	@Override
	public void initData() {
		try {
			// Wraps the config properties so fields can be read with typed defaults.
			ExtendedProperties settings = new ExtendedProperties(ConfigManager.getProperties());
			localIpField.setAddressLegacy(settings.getProperty("localVirtualAddress", "192.168.137.1"));
			netmaskField.setAddressLegacy(settings.getProperty("virtualNetworkMask", "255.255.255.0"));
			flowControlField.setText(settings.getProperty("globalFlowControl", "0"));
			allowClientCheckBox.setSelected(settings.getBoolean("allowClientToClient", true));
			allowRegisterCheckBox.setSelected(settings.getBoolean("allowRegisterNewAccountFromNetwork", false));
			bridgeCheckBox.setSelected(settings.getBoolean("useBridge", false));
			vdnsCheckBox.setSelected(settings.getBoolean("enableVDNS", false));

			// Matches the layout condition, so pptpConfigButton is non-null whenever this branch
			// runs.
			if ((ConfigManager.getBoolean("showPPTP", false)) & OsDetector.isMac()
					&& FeatureFlags.getInstance().hasFeature("pptp")) {
				pptpCheckBox.setSelected(ConfigManager.getBoolean("supportPPTP", false));
				pptpConfigButton.setEnabled(ConfigManager.getBoolean("supportPPTP", false));
			}

			// With bridging on, the local PeerInfo is marked dirty and given the bridge address
			// through setAuthKey. If no bridge address is stored, the local virtual address is
			// used, and its default when that is absent too.
			if (bridgeCheckBox.isSelected()) {
				bridgeIpField.setEnabled(true);
				PeerInfo.getLocalInfo().setDirty(true);
				PeerInfo.getLocalInfo().setAuthKey(settings.getProperty("bridgeAddress",
						settings.getProperty("localVirtualAddress", "192.168.137.1")));
			} else {
				bridgeIpField.setEnabled(false);
				PeerInfo.getLocalInfo().setDirty(false);
			}

			if (vdnsCheckBox.isSelected()) {
				vdnsIpField.setEnabled(true);
			} else {
				vdnsIpField.setEnabled(false);
			}

			// The bridge field is filled whether or not bridging is on; only its enabled state
			// depends on the checkbox.
			this.bridgeIpField.setAddressLegacy(settings.getProperty("bridgeAddress",
					settings.getProperty("localVirtualAddress", "192.168.137.1")));

			String vdns = settings.getProperty("vdnsAddress", "127.0.0.1");
			// A stored "none" is shown as the loopback address, so the field always holds an
			// address.
			if (vdns.equals("none")) {
				this.vdnsIpField.setAddressLegacy("127.0.0.1");
			} else {
				this.vdnsIpField.setAddressLegacy(vdns);
			}
			// Snapshot of the current listeners; onOk saves this string and does not re-read
			// ClientSettings.
			this.multiListener = Endpoint.formatEndpoints(ClientSettings.getInstance().getListeners());
		} catch (Exception ex) {
			// Any failure is logged, and fields set before it keep their new values.
			logger.error(ex, ex);
		}
	}

	public JComboBox getCompressionComboBox() {
		if (compressionComboBox == null) {
			compressionComboBox = new JComboBox();
			// The item order defines the stored value: index 0 is auto and index 1 is no
			// compression.
			compressionComboBox.addItem(Messages.lookup("auto"));
			compressionComboBox.addItem(Messages.lookup("vpn", "noCompression"));

			int compressData = ConfigManager.getInt("compressData", 0);
			// JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside -1
			// to 1 here, for example a stored 2.
			compressionComboBox.setSelectedIndex(compressData);

		}
		return compressionComboBox;
	}

	@Override
	protected void onOk() {
		// Address fields are trimmed before saving; vdnsIP is saved as returned.
		String localVirtualAddress = localIpField.getAddress2().trim();
		String virtualNetworkMask = netmaskField.getAddress2().trim();
		String bridgeAddress = bridgeIpField.getAddress2().trim();
		String globalFlowControl = flowControlField.getText().trim();
		String vdnsIP = vdnsIpField.getAddress2();

		// Cloned before any setValue below, so the restart checks compare against the values from
		// before this apply.
		Properties oldSettings = (Properties) ConfigManager.getProperties().clone();

		ConfigManager.setValue("localVirtualAddress", localVirtualAddress);
		ConfigManager.setValue("virtualNetworkMask", virtualNetworkMask);
		ConfigManager.setValue("globalFlowControl", globalFlowControl);
		ConfigManager.setValue("multiListener", multiListener);
		ConfigManager.setBoolean("allowClientToClient", allowClientCheckBox.isSelected());
		// The same client-to-client checkbox also drives the auto-reconnect setting.
		ClientSettings.getInstance().setAutoReconnect(allowClientCheckBox.isSelected());
		ConfigManager.setBoolean("allowRegisterNewAccountFromNetwork", allowRegisterCheckBox.isSelected());
		PeerInfo config = PeerInfo.getLocalInfo();
		ConfigManager.setBoolean("useBridge", bridgeCheckBox.isSelected());
		config.setDirty(bridgeCheckBox.isSelected());
		// Both branches save the VDNS address; they differ only in the enabled flag, the PeerInfo
		// server address ("none" when off) and whether the DNS manager starts or stops.
		if (vdnsCheckBox.isSelected()) {
			ConfigManager.setValue("enableVDNS", "true");
			ConfigManager.setValue("vdnsAddress", vdnsIP);
			config.setServerAddress(vdnsIP);
			DnsServerManager.getInstance().start();
		} else {
			ConfigManager.setValue("enableVDNS", "false");
			ConfigManager.setValue("vdnsAddress", vdnsIP);
			config.setServerAddress("none");
			DnsServerManager.getInstance().stop();
		}
		ConfigManager.setValue("bridgeAddress", bridgeAddress);
		ConfigManager.setValue("compressData", "" + compressionComboBox.getSelectedIndex());
		// Index 1 (no compression) disables compression, and index 0 (auto) enables it.
		if (compressionComboBox.getSelectedIndex() == 1) {
			CleverCompress.setCompressionEnabled(false);
		} else {
			CleverCompress.setCompressionEnabled(true);
		}

		boolean needRestart = false;
		// PPTP is applied, started or stopped only when showPPTP is set, the OS is macOS and the
		// licence grants "pptp", as for the PPTP row.
		if ((ConfigManager.getBoolean("showPPTP", false)) & OsDetector.isMac()
				&& FeatureFlags.getInstance().hasFeature("pptp")) {
			ConfigManager.setBoolean("supportPPTP", pptpCheckBox.isSelected());
			PptpServerManager pptpServerManager = PptpServerManager.getInstance();
			pptpServerManager.setEnabled(pptpCheckBox.isSelected());
			if (pptpCheckBox.isSelected()) {
				pptpServerManager.start();
			} else {
				pptpServerManager.stop();
			}
		}
		config.setBoundAddress(localVirtualAddress);

		// A restart is flagged only when the value differs from the one stored before; an absent
		// old key is compared as the default shown.
		if (!oldSettings.getProperty("localVirtualAddress", "192.168.240.1").equals(localVirtualAddress)) {
			needRestart = true;
		}

		config.setNetmask(virtualNetworkMask);

		if (!oldSettings.getProperty("virtualNetworkMask", "255.255.255.0").equals(virtualNetworkMask)) {
			needRestart = true;
		}

		config.setAuthKey(bridgeAddress);
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, and
		// everything above has already been written by then.
		config.setRetries(Integer.parseInt(globalFlowControl));

		config.setLocked(allowRegisterCheckBox.isSelected());

		// A missing stored listener list counts as a change, so the first apply with no saved
		// value always asks to restart.
		if (oldSettings.getProperty("multiListener") == null
				|| !oldSettings.getProperty("multiListener").equals(multiListener)) {
			needRestart = true;
		}
		if (needRestart) {
			// JOptionPane.YES_OPTION and OK_OPTION are both 0, so pressing OK in this OK/Cancel
			// dialog restarts the controller.
			if (JOptionPane.showConfirmDialog(VpnMainFrame.instance, Messages.lookup("vpn", "restartVPN"),
					Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
				logger.warn("Restart VPN Server(Modify Server setting cause it )");
				VpnController.getInstance().restart();
			}
		}
	}

	public String getMultiListener() {
		return multiListener;
	}

	/**
	 * Replaces the listener string that the next apply saves and compares; the embedded port table
	 * is not refreshed by this.
	 */
	public void setMultiListener(String multiListener) {
		this.multiListener = multiListener;
	}
}
