/*
 * Backs an L2TP settings form: it lays out fields for the preshared key, server bind address,
 * auto-detect flag and two DNS servers, then fills them from ConfigManager. The bind-address list
 * is rebuilt from the site-local addresses that pcap reports on the host's network devices. The
 * apply button writes every field back to ConfigManager and pushes the key, bind address and DNS
 * values into NetworkSettings. The cancel button is relabelled refresh and only rescans the device
 * addresses. The constructor runs buildPanel before initData, because initData fills components
 * that buildPanel has already placed.
 */
package ports;

import i18n.Messages;

import com.elviro.common.NetworkSettings;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

import app.fenbenia.Ipv4AddressField;

public class L2tpSettingsPanel extends OkCancelPanel {
	private JPasswordField presharedKeyField = new JPasswordField();
	private Ipv4AddressField dns1Field = new Ipv4AddressField();
	private Ipv4AddressField dns2Field = new Ipv4AddressField();
	private JCheckBox autoDetectCheckBox = new JCheckBox();
	private JComboBox serverBindIpComboBox = new JComboBox();

	/**
	 * Created eagerly when the class is initialised, so the config reads and the pcap device scan
	 * in the constructor run on first use of the class, not on first getInstance call.
	 */
	private static L2tpSettingsPanel instance = new L2tpSettingsPanel();

	public static L2tpSettingsPanel getInstance() {
		return instance;
	}

	private L2tpSettingsPanel() {
		buildPanel();
		// The base buttons are renamed so that OK means apply (onOk) and cancel means refresh
		// (onCancel rescans the addresses).
		okButton.setText(Messages.lookup("apply"));
		cancelButton.setText(Messages.lookup("refresh"));

		initData();
	}

	@Override
	public void buildPanel() {
		buttonPosition = "North";
		super.buildPanel();

		// One shared constraints object is reused for every add, so this fill holds for all rows;
		// each row resets gridx to 0 for the label and moves gridx++ to column 1 for the field.
		constraints.fill = GridBagConstraints.HORIZONTAL;

		contentPanel.add(new JLabel(Messages.lookup("vpn", "presharedKey")), constraints);
		constraints.gridx++;
		contentPanel.add(presharedKeyField, constraints);

		constraints.gridy++;
		constraints.gridx = 0;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "serverBindIP")), constraints);
		constraints.gridx++;
		contentPanel.add(this.serverBindIpComboBox, constraints);

		constraints.gridy++;
		// The checkbox has no label and sits in column 1, directly under the bind-address combo it
		// controls.
		constraints.gridx = 1;
		contentPanel.add(autoDetectCheckBox, constraints);

		constraints.gridy++;
		constraints.gridx = 0;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "dns1")), constraints);
		constraints.gridx++;
		contentPanel.add(dns1Field, constraints);

		constraints.gridy++;
		constraints.gridx = 0;
		contentPanel.add(new JLabel(Messages.lookup("vpn", "dns2")), constraints);
		constraints.gridx++;
		contentPanel.add(dns2Field, constraints);

	}

	@Override
	public void initData() {
		// The key goes through the encrypted getter, with a built-in default when the entry is
		// absent.
		presharedKeyField.setText(ConfigManager.getEncryptedValue("l2tp.PresharedKey", "12345678"));

		// The checkbox is set before its listener is added, so this call fires no listener; the
		// combo's enabled state is set explicitly at the end of initData instead.
		autoDetectCheckBox.setSelected(ConfigManager.getBoolean("l2tp.autoDetectIP", true));
		populateBindAddresses();

		autoDetectCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent arg0) {
				JCheckBox autodetectCheckbox = (JCheckBox) arg0.getSource();
				// A ticked checkbox enables the combo and a cleared one disables it.
				L2tpSettingsPanel.this.setServerBindEnabled(autodetectCheckbox.isSelected());
			}
		});

		dns1Field.setAddress(ConfigManager.getValueOrDefault("l2tp.dns1", "8.8.8.8"));
		dns2Field.setAddress(ConfigManager.getValueOrDefault("l2tp.dns2", "4.4.4.4"));

		setServerBindEnabled(autoDetectCheckBox.isSelected());
	}

	private void setServerBindEnabled(boolean enabled) {
		this.serverBindIpComboBox.setEnabled(enabled);
	}

	private void populateBindAddresses() {
		// Starts as an empty list, so a pcap failure leaves the loop with nothing to do and the
		// combo ends up empty.
		List<PcapNetworkInterface> selectedDevices = Collections.emptyList();
		try {
			selectedDevices = Pcaps.findAllDevs();
		} catch (PcapNativeException e) {
			// The error is only logged; the method carries on with no devices.
			logger.error(e, e);
		}
		// Clearing first keeps repeated refreshes from stacking duplicate entries.
		serverBindIpComboBox.removeAllItems();
		// Compared as a string against getHostAddress(), so it excludes the virtual address only
		// when written in the same dotted form.
		String ipAddress = ConfigManager.getValueOrDefault("localVirtualAddress", "0.0.0.0");

		// offer the site-local addresses of all devices except the virtual address itself
		for (PcapNetworkInterface dev : selectedDevices) {
			for (PcapAddress addr : dev.getAddresses()) {
				if (addr.getAddress().isSiteLocalAddress()) {
					if (ipAddress.equals(addr.getAddress().getHostAddress())) {
					} else {
						this.serverBindIpComboBox.addItem(addr.getAddress().getHostAddress());
					}
				}
			}
		}

		serverBindIpComboBox.setSelectedItem(ConfigManager.getValueOrDefault("l2tp.serverBindIP", ""));
		// pcap offered no address: the saved bind IP stays as it is
		if (serverBindIpComboBox.getSelectedItem() == null) {
			return;
		}
		// This is true only when the saved address was not among those offered; the combo then
		// holds the first offered address, which becomes the remote address. In the example above,
		// that is 10.0.0.5.
		if (!serverBindIpComboBox.getSelectedItem().equals(ConfigManager.getValueOrDefault("l2tp.serverBindIP", ""))) {
			try {
				// getByName on a literal address string parses it without a name lookup; if it
				// fails, the local PeerInfo remote address is used instead.
				NetworkSettings.getInstance().setRemoteAddress(
						InetAddress.getByName(serverBindIpComboBox.getSelectedItem().toString()));
			} catch (UnknownHostException e) {
				NetworkSettings.getInstance().setRemoteAddress(PeerInfo.getLocalInfo().getRemoteAddress());
			}
		}
		// After any scan that offers an address, the saved bind IP is overwritten to match the
		// combo's selection.
		ConfigManager.setValue("l2tp.serverBindIP", serverBindIpComboBox.getSelectedItem().toString());

	}

	@Override
	protected void onOk() {
		// getPassword returns a char array, which is turned into a String and stored through the
		// encrypted setter.
		ConfigManager.setEncryptedValue("l2tp.PresharedKey", String.valueOf(presharedKeyField.getPassword()));
		ConfigManager.setBoolean("l2tp.autoDetectIP", this.autoDetectCheckBox.isSelected());
		ConfigManager.setValue("l2tp.dns1", dns1Field.getAddress());
		ConfigManager.setValue("l2tp.dns2", dns2Field.getAddress());

		// Resolved the same way as in populateBindAddresses, with the same fallback. With no
		// address offered, the saved bind IP stays.
		if (serverBindIpComboBox.getSelectedItem() != null) {
			ConfigManager.setValue("l2tp.serverBindIP", serverBindIpComboBox.getSelectedItem().toString());
			try {
				NetworkSettings.getInstance().setRemoteAddress(
						InetAddress.getByName(serverBindIpComboBox.getSelectedItem().toString()));
			} catch (UnknownHostException e) {
				NetworkSettings.getInstance().setRemoteAddress(PeerInfo.getLocalInfo().getRemoteAddress());
			}
		}
		// These values are re-read from the entries written just above, so they match the fields;
		// the second DNS field feeds setRouter.
		NetworkSettings.getInstance().setCode(ConfigManager.getEncryptedValue("l2tp.PresharedKey", "12345678"));
		NetworkSettings.getInstance().setDnsServer(ConfigManager.getValueOrDefault("l2tp.dns1", "8.8.8.8"));
		NetworkSettings.getInstance().setRouter(ConfigManager.getValueOrDefault("l2tp.dns2", "4.4.4.4"));
	}

	@Override
	protected void onCancel() {
		// Refresh reloads only the bind-address list; the other fields keep any unsaved edits.
		populateBindAddresses();
	}

}
