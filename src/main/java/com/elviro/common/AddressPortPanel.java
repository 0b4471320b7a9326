/*
 * Form panel whose initLayout creates and places two labeled fields, address and port, so it must
 * run before any getter or setter.
 */
package com.elviro.common;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Composite UI component for network address and port input. Consisting of two
 * related components which are address label and text field and port text field
 * with label.
 */
public class AddressPortPanel extends AbstractFormPanel {
	private JLabel addressLabel;
	private JLabel portLabel;
	private JTextField addressField;
	private JTextField portField;

	/**
	 * The address row goes at the constraints' current row and the port row one below it, with
	 * labels in column 0 and fields in column 1.
	 */
	@Override
	public void initLayout() {
		super.initLayout();

		addressLabel = new JLabel("Address");
		portLabel = new JLabel("Port");
		addressField = new JTextField();
		portField = new JTextField();
		// LongRangeDocument limits the port field to values up to 65535.
		portField.setDocument(new com.elviro.common.ui.LongRangeDocument(false, 65535L));

		contentPanel.add(addressLabel, constraints);
		constraints.gridx = 1;
		contentPanel.add(addressField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(portLabel, constraints);
		constraints.gridx = 1;
		contentPanel.add(portField, constraints);
	}

	@Override
	public void initComponents() {
	}

	public String getAddress() {
		String address = addressField.getText().trim();
		if (address.equals("")) {
			address = "127.0.0.1";
			addressField.setText(address);
		}
		return address;
	}

	public void setAddress(String address) {
		// Null leaves the current text unchanged.
		if (address == null) {
			return;
		}
		addressField.setText(address.trim());
	}

	/**
	 * A blank field returns 0 and shows "0". Text that fails to parse is logged and also yields 0.
	 */
	public int getPort() {
		String strPort = portField.getText().trim();
		if (strPort.equals("")) {
			portField.setText("0");
			return 0;
		}

		int port = 0;
		try {
			port = Integer.parseInt(strPort);
		} catch (NumberFormatException e) {
			log.error("", e);
		}
		return port;
	}

	public void setPort(int port) {
		portField.setText("" + port);
	}

	public void setAddressLabel(String label) {
		addressLabel.setText(label);
	}

	public void setPortLabel(String label) {
		portLabel.setText(label);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		addressField.setEnabled(enabled);
		portField.setEnabled(enabled);
	}
}
