/*
 * Singleton settings panel that edits the NAT and IP-router options and the client route string,
 * loading them from ConfigManager in initData and writing them back in onOk, which ends by calling
 * RouteManager.applySettings. The NAT checkbox and interface combos are laid out only in server
 * mode on Mac or FreeBSD, and the route table appears only in server mode. The combos are filled
 * from pcap devices, one InterfaceItem per site-local address. RouteTableActions edits routes
 * elsewhere and pushes the resulting string here through setSelectedRoute, so nothing is persisted
 * until this panel's apply button runs onOk.
 */
package net.callaria;

import app.logging.LogConfig;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.gui.VpnMainFrame;

import i18n.Messages;

import net.soltezo.RouteEntry;
import net.soltezo.RouteManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import app.net3.NetUtils;

import org.apache.log4j.Logger;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

public class NatSettingsPanel extends OkCancelPanel {
	private static Logger log = LogConfig.getLogger(NatSettingsPanel.class);

	/**
	 * Created on first getInstance call; RouteTableActions reaches this same panel through
	 * getInstance to hand over route strings.
	 */
	private static NatSettingsPanel instance = null;

	private JCheckBox natEnabledBox = new JCheckBox();
	private JComboBox natExternalCombo = new JComboBox();
	private JComboBox natInternalCombo = new JComboBox();
	private JCheckBox gatewayEnabledBox = new JCheckBox();

	/**
	 * Config string for the client routes: rebuilt from ClientSettings in initData, replaced by
	 * setSelectedRoute, and stored under "clientRoute" only in onOk.
	 */
	private String selectedRoute = ""; // route to be saved

	public static NatSettingsPanel getInstance() {
		if (instance == null) {
			instance = new NatSettingsPanel();
		}
		return instance;
	}

	private NatSettingsPanel() {
		buildPanel();
		// The cancel button is relabelled as refresh because onCancel reloads the values from
		// config rather than closing anything.
		cancelButton.setText(Messages.lookup("refresh"));
		okButton.setText(Messages.lookup("apply"));
		// Runs after buildPanel so the values land in components that are already placed.
		initData();
	}

	@Override
	public void buildPanel() {
		buttonPosition = BorderLayout.NORTH;
		super.buildPanel();
		constraints.fill = GridBagConstraints.BOTH;

		// On other platforms these three controls are never added, yet initData still sets them
		// and onOk still reads the NAT checkbox.
		if (ClientSettings.getInstance().isServerMode() && (OsDetector.isMac() || OsDetector.isFreeBsd())) {
			constraints.gridx = 0;
			constraints.gridy++;
			contentPanel.add(new JLabel(Messages.lookup("vpn", "actAsNatServer")), constraints);
			constraints.gridx++;
			contentPanel.add(natEnabledBox, constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			contentPanel.add(new JLabel(Messages.lookup("vpn", "natExternalNif")), constraints);
			constraints.gridx++;
			contentPanel.add(natExternalCombo, constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			contentPanel.add(new JLabel(Messages.lookup("vpn", "natInternalNif")), constraints);
			constraints.gridx++;
			contentPanel.add(natInternalCombo, constraints);

			// Checking NAT enables both combos and also ticks the gateway box; unchecking only
			// disables the combos and leaves the gateway box as it is.
			natEnabledBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					boolean selected = ((JCheckBox) e.getSource()).isSelected();
					if (selected) {
						natExternalCombo.setEnabled(true);
						natInternalCombo.setEnabled(true);
						gatewayEnabledBox.setSelected(true);
					} else {
						natExternalCombo.setEnabled(false);
						natInternalCombo.setEnabled(false);
					}
				}
			});
		}

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "actAsGateway")), constraints);
		constraints.gridx++;
		contentPanel.add(gatewayEnabledBox, constraints);

		if (ClientSettings.getInstance().isServerMode()) {
			constraints.gridx = 0;
			constraints.gridy++;
			// gridwidth stays 2 for the following row as well, so the route table spans both
			// columns; weighty 1 gives it the leftover height.
			constraints.gridwidth = 2;
			contentPanel.add(new JLabel("-------------------" + Messages.lookup("vpn", "clientRouteTable")
					+ "------------------------------"), constraints);

			constraints.gridx = 0;
			constraints.gridy++;
			constraints.weighty = 1;

			contentPanel.add(RouteTablePanel.getInstance(), constraints);

		}
	}

	/**
	 * Called by RouteTableActions after each add, edit or delete; the value only takes effect when
	 * onOk saves it.
	 */
	public void setSelectedRoute(String routeString) {
		selectedRoute = routeString;
	}

	@Override
	public void initData() {
		// Rebuilt from the ClientSettings list, which RouteTableActions edits in place, so routes
		// added in the table still appear after a refresh.
		selectedRoute = RouteEntry.toConfigString(ClientSettings.getInstance().getClientRoutes());
		gatewayEnabledBox.setSelected(ConfigManager.getBoolean("enableIPRouter", false));
		natEnabledBox.setSelected(ConfigManager.getBoolean("enableNAT", false));

		if (ClientSettings.getInstance().isServerMode()) {
			String natExternal = ConfigManager.getValueOrDefault("natInterface", "").trim();
			String natInternal = ConfigManager.getValueOrDefault("natInternalNif", "").trim();

			List<PcapNetworkInterface> interfaceList = null;
			// If pcap cannot enumerate devices the error is logged and both combos stay empty.
			try {
				interfaceList = Pcaps.findAllDevs();
			} catch (PcapNativeException e1) {
				log.error(e1, e1);
			}

			InterfaceItem selectedExternalNif = null, selectedInternalNif = null;
			natExternalCombo.removeAllItems();
			natInternalCombo.removeAllItems();
			if (interfaceList != null) {
				for (PcapNetworkInterface pcapIf : interfaceList) {
					List<PcapAddress> pcapAddresses = pcapIf.getAddresses();
					for (PcapAddress address : pcapAddresses) {
						// Only site-local addresses are offered; an interface with two such
						// addresses yields two items, and the same item object goes into both
						// combos.
						if (address.getAddress().isSiteLocalAddress()) {
							InterfaceItem item = new InterfaceItem(pcapIf, address);
							natExternalCombo.addItem(item);
							natInternalCombo.addItem(item);
							if (item.toString().startsWith(natExternal)) {
								selectedExternalNif = item;
							}
							if (item.toString().startsWith(natInternal)) {
								selectedInternalNif = item;
							}
						}
					}
				}
			}
			// With no match the combo keeps the first item added, which a default combo model
			// selects automatically.
			if (selectedExternalNif != null) {
				natExternalCombo.setSelectedItem(selectedExternalNif);
			}
			if (selectedInternalNif != null) {
				natInternalCombo.setSelectedItem(selectedInternalNif);
			}

			// Needed because setSelected above fires the item listener only when the state
			// actually changes, so the combos could otherwise stay out of step.
			if (natEnabledBox.isSelected()) {
				natExternalCombo.setEnabled(true);
				natInternalCombo.setEnabled(true);
			} else {
				natExternalCombo.setEnabled(false);
				natInternalCombo.setEnabled(false);
			}
		}

	}

	public void reloadInterfacesLater() {
		// Waits five seconds on a separate thread, then reruns initData so the interface list is
		// read again.
		new Thread() {
			@Override
			public void run() {
				CommonUtils.sleep(5000);
				initData();
			}
		}.start();
	}

	private String extractInterfaceName(String str) {
		if (str == null || str.trim().equals("")) {
			return "";
		}

		int pos = str.indexOf("(");
		if (pos > 0) {
			return str.substring(0, pos);
		}
		return "";
	}

	@Override
	protected void onCancel() {
		initData();
	}

	@Override
	protected void onOk() {
		// Saved first, so even when the NAT warning below returns early the route string is
		// already stored, although the router settings and applySettings are skipped.
		ConfigManager.setValue("clientRoute", selectedRoute);
		if (ClientSettings.getInstance().isServerMode() && (OsDetector.isMac() || OsDetector.isFreeBsd())) {
			if (natEnabledBox.isSelected()) {
				// An empty combo yields the string "null", which has no parenthesis and therefore
				// becomes "", triggering the warning.
				String externalNif = extractInterfaceName(String.valueOf(natExternalCombo.getSelectedItem()));
				String internalNif = extractInterfaceName(String.valueOf(natInternalCombo.getSelectedItem()));
				if (externalNif.equals("") || internalNif.equals("")) {
					JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "setNATInterfaceFirst"),
							Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				ConfigManager.setValue("enableNAT", "true");
				ConfigManager.setValue("natInterface", externalNif);
				ConfigManager.setValue("natInternalNif", internalNif);
				InterfaceItem internalInterfaceItem = (InterfaceItem) natInternalCombo.getSelectedItem();
				// The subnet comes from the internal item's own address and netmask, while only
				// the name is used for the external side.
				RouteManager.writeNatRules(externalNif, internalInterfaceItem.getSubnet());
			} else {

				ConfigManager.setValue("enableNAT", "false");
			}
		}

		// Also applies where the NAT controls are hidden, if "enableNAT" was true in config when
		// initData ran.
		if (natEnabledBox.isSelected()) {
			gatewayEnabledBox.setSelected(true);
		}
		try {
			if (gatewayEnabledBox.isSelected()) {
				boolean reboot = false;
				// The old config value is read before it is overwritten, so the reboot notice
				// appears only on Windows when routing goes from off to on.
				if (OsDetector.isWindows() && !ConfigManager.getBoolean("enableIPRouter", false)) {
					reboot = true;
				}
				ConfigManager.setValue("enableIPRouter", "true");
				if (reboot) {
					JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("needToReboot"), Messages.lookup("message"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
				ConfigManager.setValue("enableIPRouter", "false");
			}
		} catch (Exception e) {
			log.error(e, e);
		}

		RouteManager.applySettings();
	}

	/**
	 * Pairs an interface with one of its addresses; toString is the combo text whose
	 * "name(address)" form initData and extractInterfaceName rely on.
	 */
	private class InterfaceItem {

		PcapAddress address;
		PcapNetworkInterface pcapInterface;

		public InterfaceItem(PcapNetworkInterface pInterface, PcapAddress ad) {
			this.pcapInterface = pInterface;
			this.address = ad;
		}

		@Override
		public String toString() {
			return pcapInterface.getName() + "(" + address.getAddress() + ")";
		}

		public String getSubnet() {

			// Network address from NetUtils and the prefix length of the netmask, joined by a
			// slash.
			return NetUtils.networkAddress(address.getAddress().getHostAddress(), address.getNetmask()
					.getHostAddress()) + "/" + NetUtils.netmaskPrefixLength(address.getNetmask());
		}

		@Override
		public boolean equals(Object obj) {
			// Identity equality, so combo selection matches only the exact item object created in
			// initData.
			return this == obj;
		}
	}
}
