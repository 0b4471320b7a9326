/*
 * Binds user names to USB keys or mobile devices, keeping the bindings in KeyBindingStore. Add
 * clears the form and enables Save. Choosing a user fills the form from its stored binding and
 * selects Init or Modify mode. Save (onOk) checks the input, programs the key through
 * UsbKeyManager and stores the binding. Delete, Import, Export and Reset act on the store or the
 * key directly. Import also reloads the SD dongle panel, which reads the same store. initData must
 * run after construction so the user list and its selection listener exist.
 */
package com.elviro.vpn.gui.usb;

import app.dradevio.DongleReset;
import app.dradevio.KeyBindingStore;
import app.dradevio.UsbBindInfo;
import app.dradevio.UsbKeyManager;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.AutoCompleteComboBox;
import com.elviro.common.ui.DocumentUtils;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.PanelFrame;
import com.elviro.vpn.gui.ButtonIcons;

import sddongle.SdDonglePanel;
import i18n.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Serves as item listener for both mode radios and the user name box. Button clicks go through the
 * inherited action handling and are told apart by their action command.
 */
public class USBKeyInitTool extends OkCancelPanel implements java.awt.event.ItemListener {

	/**
	 * Init and Modify are grouped so only one can be on. changeStatBySelectedUserName sets them
	 * from whether the chosen user already has a stored binding.
	 */
	private JRadioButton 	initRadio = new JRadioButton("Init");
	private JRadioButton 	modifyRadio = new JRadioButton("Modify");
	private JPanel              buttonPanel2   = new JPanel();
	private JComboBox 		userNameBox      = new AutoCompleteComboBox();
	private JTextField 		hardwareIdField = new JTextField("123456");
	private JTextField 		pidField = new JTextField();
	private JTextField		userPinField = new JTextField();
	private JTextField      reservedField = new JTextField();

	private JTextField      deviceIdField = new JTextField();

	private JCheckBox       mobileCheckBox = new JCheckBox();

	private JButton addButton   = new JButton();
	private JButton deleteButton = new JButton();
	private JButton importButton = new JButton();
	private JButton exportButton = new JButton();
	private JButton resetButton = new JButton();
	private static USBKeyInitTool instance = null;


	/**
	 * Synchronized so concurrent first calls build a single panel; DongleTabPanel and main both
	 * reach the panel only through here.
	 */
	public static synchronized USBKeyInitTool getInstance(){
		if(instance == null) {
			instance = new USBKeyInitTool();
		}
		return instance;
	}

	private USBKeyInitTool(){
		super();

		// A failure while building is logged and leaves the panel partly laid out instead of
		// failing construction.
		try {
			buildPanel();
		} catch(Exception e) {
			logger.error(e,e);
		}
	}

	@Override
	public void buildPanel()
	{
		this.setName("VPN USB Dongle Management Tool");
		this.buttonPosition =  "North";
		super.buildPanel();

		buttonPanel2.setLayout(new java.awt.FlowLayout(1, 20, 5));
		addButton.setText("Add");
		addButton.setActionCommand("add");
		addButton.addActionListener( this );
		buttonPanel2.add(addButton);

		// The inherited OK button is reused as Save and stays disabled until Add enables it; onOk
		// and onCancel below also set the Save and Delete pair.
		this.okButton.setText("Save");
		this.okButton.setEnabled(false);
		buttonPanel2.add(this.okButton);

		deleteButton.setText("Delete");
		deleteButton.setActionCommand("delete");
		deleteButton.addActionListener(this);
		buttonPanel2.add(deleteButton);

		importButton.setText("Import");
		importButton.setActionCommand("import");
		importButton.addActionListener(this);
		buttonPanel2.add(importButton);
		
		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		exportButton.setText("Export");
		buttonPanel2.add(exportButton);
		
		cancelButton.setText("Cancel");
		buttonPanel2.add(cancelButton);
		
		resetButton.setText("Reset");
		resetButton.setActionCommand("reset");
		resetButton.addActionListener(this);
		buttonPanel2.add(resetButton);
		
		// Grouping makes Init and Modify exclusive; both radios and, later, the user name box
		// report to itemStateChanged.
		ButtonGroup b = new ButtonGroup();
		b.add(initRadio);
		b.add(modifyRadio);
		buttonPanel2.setBorder(new TitledBorder(null,"", TitledBorder.LEFT, TitledBorder.TOP));

		modifyRadio.addItemListener(USBKeyInitTool.this);
		initRadio.addItemListener(USBKeyInitTool.this);

		// Each form row below advances gridy and puts its label at gridx 0 and its field at gridx
		// 1; the button strip spans both columns.
		constraints.gridx = 0;
		constraints.gridy ++;
		constraints.gridwidth = 2;
		this.contentPanel.add(this.buttonPanel2, constraints);

		//========================================================
		
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy ++;
		this.contentPanel.add(new javax.swing.JLabel("User Name"), constraints);
		constraints.gridx ++;
		this.userNameBox.setEditable(true);
		this.contentPanel.add(this.userNameBox, constraints);


		constraints.gridx = 0;
		constraints.gridy ++;
		this.contentPanel.add( new javax.swing.JLabel("Hardware ID"), constraints);
		constraints.gridx ++;
		this.contentPanel.add(this.hardwareIdField, constraints);

		constraints.gridx = 0;
		constraints.gridy ++;
		this.contentPanel.add(new javax.swing.JLabel("PID"), constraints);
		constraints.gridx ++;
		this.contentPanel.add(this.pidField, constraints);

		constraints.gridx = 0;
		constraints.gridy ++;
		this.contentPanel.add(new javax.swing.JLabel("User PIN"), constraints);
		constraints.gridx ++;
		this.contentPanel.add(this.userPinField, constraints);
		
		//=======================================================
		constraints.gridx = 0;
		constraints.gridy ++;
		this.contentPanel.add(new javax.swing.JLabel("Mobile Device"), constraints);
		constraints.gridx ++;
		// Toggling Mobile Device swaps which input fields are enabled.
		this.mobileCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				JCheckBox box = (JCheckBox)e.getSource();
				updateFieldStates();

			}
		});
		this.contentPanel.add(this.mobileCheckBox, constraints);
		
		//=======================================================
		constraints.gridx = 0;
		constraints.gridy ++;
		this.contentPanel.add(new javax.swing.JLabel("Device ID(IMEI, etc)"), constraints);
		constraints.gridx ++;
		this.contentPanel.add(this.deviceIdField, constraints);
		
		//=======================================================
		hardwareIdField.setDocument(DocumentUtils.limitLength(18));
		pidField.setDocument(DocumentUtils.limitLength(8));
		userPinField.setDocument(DocumentUtils.limitLength(16));

		// Syncs the fields to the initially unchecked box, so the USB fields start enabled and the
		// device id field disabled.
		updateFieldStates();
	}

	// mobile devices use the device id only, USB keys use hardware id, PID and user PIN
	private void updateFieldStates() {
		if (mobileCheckBox.isSelected()) {
			deviceIdField.setEnabled(true);
			hardwareIdField.setEnabled(false);
			pidField.setEnabled(false);
			userPinField.setEnabled(false);
		} else {
			hardwareIdField.setEnabled(true);
			deviceIdField.setEnabled(false);
			pidField.setEnabled(true);
			userPinField.setEnabled(true);
		}
	}

	@Override
	public void initData()
	{
		super.initData();

		// Rebuilds the list from the store on each call, so Import can call it again to pick up
		// new bindings; anyDevice entries are left out of this list.
		this.userNameBox.removeAllItems();
		Enumeration enums = KeyBindingStore.getUsers();
		while(enums.hasMoreElements()){
			String item = enums.nextElement().toString();
			//skip anyDevice item
			if (KeyBindingStore.get(item).isAnyDevice()) continue;

			this.userNameBox.addItem(item);
		}

		// On the first call the listener is attached after filling, so those additions trigger no
		// reload; the explicit call then syncs the form to the current selection.
		this.userNameBox.addItemListener(this);
		changeStatBySelectedUserName();
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		// The inherited handler runs first; the branches then test the inherited actionCommand
		// field.
		super.actionPerformed(e);

		// Add prepares an empty form for a new user: Save on, Delete off, blank name, mobile off
		// and USB fields enabled.
		if( this.actionCommand.equals("add") ){
			okButton.setEnabled(true);
			deleteButton.setEnabled(false);
			
			userNameBox.setSelectedItem("");
			mobileCheckBox.setSelected(false);
			deviceIdField.setText("");
			updateFieldStates();
		} else if (this.actionCommand.equals("delete") ) {
			Object selectedItem = userNameBox.getSelectedItem();
			String selectedUserName = selectedItem == null ? null : selectedItem.toString();
            // A missing or blank name is ignored.
            if (selectedUserName == null || selectedUserName.trim().equals("")){
            	return;
            }

            // The confirm dialog returns 0 only for OK, so Cancel or closing the dialog keeps the
            // binding.
            if (JOptionPane.showConfirmDialog(null, "Do you want to unbind user: " + selectedUserName + " ?", Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION)!=0)
                return;
            // Removes the binding from the store, drops the name from the list and selects the
            // first remaining user, if any.
            KeyBindingStore.remove(selectedUserName);
            userNameBox.removeItem(selectedUserName);
            if (userNameBox.getItemCount() > 0)
                userNameBox.setSelectedIndex(0);

		} else if (this.actionCommand.equals("import") ) {
			//import
			String fileName = FileDialogs.showDialog(0, ".properties", null, "Import USB Dongle Setting");
			// Nothing happens when the dialog gives back no file name.
			if (fileName == null) return;
			
			try {
				KeyBindingStore.importBindings(fileName, false);

				// Both this list and the SD dongle panel are reloaded because both read
				// KeyBindingStore; an import error is only logged.
				initData();
				SdDonglePanel.getInstance().initData();
			} catch (Exception ex) {
				logger.error(ex,ex);
			}
			
		} else if (this.actionCommand.equals("export")) {
			// The suggested name is bind_ followed by 11 random characters, and .properties is
			// appended when the chosen name lacks it, e.g. keys becomes keys.properties.
			String fileName = FileDialogs.showDialog(1, ".properties", "bind_" + CommonUtils.randomString(11), "Export Dongle Setting");
			if (fileName == null) return;
			if (!fileName.endsWith(".properties"))
				fileName = fileName + ".properties";
			
			try {
				KeyBindingStore.exportBindings(fileName);
			} catch (Exception e1) {
				logger.error(e1,e1);
			}

		}else if(this.actionCommand.equals("reset")){
			// Reset calls DongleReset directly, with no confirmation and no change to the form.
			DongleReset.resetDongle();
		}

	}

	/**
	 * Selects Init mode when no user is chosen or the name has no binding, and clears the USB
	 * fields only in the second case. A bound user switches the form to Modify and fills the
	 * fields. A mobile binding keeps the device id as its token key, so the id appears in both the
	 * hardware id and device id fields.
	 */
	public void changeStatBySelectedUserName(){
		if(userNameBox.getSelectedItem() == null) {
			initRadio.setSelected(true);
			modifyRadio.setSelected(false);
		} else {
			String selectedUserName = userNameBox.getSelectedItem().toString();
			UsbBindInfo bindInfo = KeyBindingStore.get(selectedUserName);
			if (bindInfo == null) {
				initRadio.setSelected(true);
				modifyRadio.setSelected(false);

				hardwareIdField.setText("");
				pidField.setText("");
				userPinField.setText("");
				
			} else {
				initRadio.setSelected(false);
				modifyRadio.setSelected(true);

				hardwareIdField.setText(bindInfo.getTokenKey());

				if (bindInfo.isMobile()) {
					mobileCheckBox.setSelected(true);
					pidField.setText("");
					userPinField.setText("");
					deviceIdField.setText(bindInfo.getTokenKey());
				} else {
					mobileCheckBox.setSelected(false);
					pidField.setText(bindInfo.getUsbPid());			
					userPinField.setText(bindInfo.getUserPin());	
					deviceIdField.setText("");
				}
			}
		}
	}

	public void itemStateChanged( ItemEvent e )
	{
		// Selecting Modify makes PID and PIN editable and selecting Init makes them read-only; a
		// switch fires DESELECTED on one radio and SELECTED on the other, and both lead to the
		// same final state.
		if( e.getSource().equals(modifyRadio) ){
			boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
			pidField.setEditable(isSelected);
			userPinField.setEditable(isSelected);
		}

		if( e.getSource().equals(initRadio) ){
			boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
			pidField.setEditable(!isSelected);
			userPinField.setEditable(!isSelected);
		}
		if (e.getSource().equals(userNameBox)) {
			// Only the SELECTED event reloads, so the DESELECTED event for the previously chosen
			// user is ignored.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				changeStatBySelectedUserName();
			}
		}
	}

	@Override
	protected void onOk() {
			// Save does nothing when no mode is chosen.
			if(!initRadio.isSelected() && !modifyRadio.isSelected())
				return;
		
			// Length checks apply only to USB keys in Modify mode, e.g. PID abcd1234 with a
			// 15-character PIN is rejected; mobile bindings go straight to the device id check.
			if (modifyRadio.isSelected()) {
				if (!mobileCheckBox.isSelected() && (hardwareIdField.getText().trim().isEmpty() 
						|| pidField.getText().trim().length() != 8
						|| userPinField.getText().trim().length() != 16)) {
					JOptionPane.showMessageDialog(null, "Please input correct hardware id, PID and User PIN", Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				if (JOptionPane.showConfirmDialog(null, "Do you want to modify the USB key setting?", Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION)!=0)
		            return;
			}
		// Mobile bindings never touch the key: the trimmed device id is stored as both PID and
		// token key, with - for both PINs, and the method returns before any USB step.
		if (mobileCheckBox.isSelected()) {
			if (deviceIdField.getText().trim().isEmpty()) {
				JOptionPane.showMessageDialog(null, "Please input device id first.", Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			UsbBindInfo mobileBinding = new UsbBindInfo();
			mobileBinding.setUsbPid(deviceIdField.getText().trim());
			mobileBinding.setTokenKey(deviceIdField.getText().trim());
			mobileBinding.setUserPin("-");
			mobileBinding.setSoPin("-");
			mobileBinding.setMobile(true);

			//bind to user name
			if (userNameBox.getSelectedItem() != null)
				mobileBinding.setUserName(userNameBox.getSelectedItem().toString());

			KeyBindingStore.save(mobileBinding);
			
			userNameBox.addItem(userNameBox.getSelectedItem().toString());

			okButton.setEnabled(false);
			deleteButton.setEnabled(true);

			JOptionPane.showMessageDialog(null, "Bind mobile device ok!", Messages.lookup("message"), JOptionPane.INFORMATION_MESSAGE);
			
			return;
		}

		// From here on the binding is a USB key, which needs a hardware id.
		if (hardwareIdField.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(null, "Please input hardware id first.", Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		

		// In Init mode, a non-empty PID means the user already has a key bound. On OK this only clears the three
		// USB fields and disconnects, then returns without writing or saving anything, so Save
		// must be pressed again to program a new key.
		if(initRadio.isSelected() && !pidField.getText().trim().isEmpty()) {
			if (JOptionPane.showConfirmDialog(null, "The user had bound a USB key, do you want to remove the binding and bind a new USB key.", Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION)!=0)
                return;
			hardwareIdField.setText("");
			pidField.setText("");
			userPinField.setText("");

			UsbKeyManager.getAltInstance().disconnect();
			
			return;
		}

		String pid = pidField.getText().trim();
		String userPin = userPinField.getText().trim();

		try {
			// In Init mode the PID field is empty here, so the default PID is used; Modify uses the
			// entered PID. A blank user PIN also falls back to a default. The defaults are 8 and 16 characters,
			// the same lengths the fields allow. If connecting throws, nothing is written to the
			// key or saved.
			UsbKeyManager.getAltInstance().connect(
					pid.equals("") ? "ffffffff" : pid,
					userPin.equals("") ? "ffffffffffffffff" : userPin,
					"ffffffffffffffff",
					false, 
					modifyRadio.isSelected() ? "modified" : "init",
					true);
		} catch (Exception ex) {
			logger.warn(ex);
			return;
		}
		
		// derive the PID from the hardware id
		byte[] pidStr = UsbKeyManager.getAltInstance().generatePid(hardwareIdField.getText().trim());
		// The generated bytes are turned into the PID string with the platform default charset and
		// shown in the PID field.
		pid = new String(pidStr);
		pidField.setText(pid);
		// The user name is written onto the key only when a user is chosen.
		if (userNameBox.getSelectedItem()!=null) {
			UsbKeyManager.getAltInstance().putData("username", userNameBox.getSelectedItem().toString());
			UsbKeyManager.getAltInstance().flushData();
		}

		// The hardware id is set as the key before token setup; the new user PIN is then derived
		// from the hardware id and the PIN UsbKeyManager currently holds, and is shown in the PIN
		// field.
		UsbKeyManager.getAltInstance().setKey(hardwareIdField.getText().trim());
		UsbKeyManager.getAltInstance().setupToken(0,0,0);

		userPin = UsbKeyManager.getAltInstance().changeUserPin(hardwareIdField.getText().trim(), UsbKeyManager.getAltInstance().getUserPin());
		userPinField.setText(userPin);
		
		// Reconnects with the PID and PIN just produced; unlike the first connect this call is
		// outside the try, so an exception here leaves the key programmed but no binding saved.
		UsbKeyManager.getAltInstance().connect(
				pid,
				userPin,
				"ffffffffffffffff",
				false
				);
		
		// Update the binding list
		UsbBindInfo bindInfo = new UsbBindInfo();
		// The stored token key is the untrimmed hardware id text, while the PID and PIN are the
		// generated values.
		bindInfo.setUsbPid(pid);
		bindInfo.setTokenKey(hardwareIdField.getText());
		bindInfo.setUserPin(userPin);
		bindInfo.setSoPin("-");
		if (userNameBox.getSelectedItem()!=null)
			bindInfo.setUserName(userNameBox.getSelectedItem().toString());
		KeyBindingStore.save(bindInfo);
		userNameBox.addItem(userNameBox.getSelectedItem().toString());


		okButton.setEnabled(false);
		deleteButton.setEnabled(true);
		
		// initRadio is still selected here in Init mode, so the message names the mode that ran.
		JOptionPane.showMessageDialog(null, initRadio.isSelected() ? "Initialize USB key ok!": "Modify USB key ok!", Messages.lookup("message"), JOptionPane.INFORMATION_MESSAGE);
	}
	
	//cancel
	@Override
	protected void onCancel() {
		// Cancel returns the buttons to the idle state, Save off and Delete on, and leaves the
		// form contents as they are.
		okButton.setEnabled(false);
		deleteButton.setEnabled(true);
	}


	/**
	 * Opens the panel in its own frame with exit-on-close set, loading data before the frame is
	 * shown.
	 */
	public void showDialog() {
		PanelFrame f = new com.elviro.common.ui.PanelFrame(this);
		initData();
		f.setIconImage(ButtonIcons.getIcon("logo").getImage());
		
		f.setExitOnClose(true);
		f.setSize(660,380);

        CommonUtils.formatBytes(f);
		f.setVisible(true);
	}

	public static void main(String[] args) {
		// Icons are loaded first because showDialog fetches the logo icon.
		ButtonIcons.loadDefaultIcons();
		getInstance().showDialog();
	}
}
