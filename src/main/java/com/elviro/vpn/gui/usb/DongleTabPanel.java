/*
 * Shows the USB key tool and the SD dongle panel as two icon tabs in one panel, which is also
 * offered as a lazily created shared instance. Each tab holds a shared singleton panel whose data
 * is loaded right after its tab is added.
 */
package com.elviro.vpn.gui.usb;

import sddongle.SdDonglePanel;

import com.elviro.vpn.gui.ButtonIcons;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class DongleTabPanel extends JPanel {
	
	private JTabbedPane tabbedPane = null;
	
	private static DongleTabPanel instance = null;
	public static DongleTabPanel getInstance() {
		if(instance == null) instance = new DongleTabPanel();
		return instance;
	}
	
	private void initLayout(){
		this.setLayout(new BorderLayout());
		this.add(createTabbedPane(), BorderLayout.CENTER);
	}
	
	public DongleTabPanel() {
		initLayout();
	}
	
	private JTabbedPane createTabbedPane(){
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("USB Dongle", ButtonIcons.getIcon("usb32"), USBKeyInitTool.getInstance());
		USBKeyInitTool.getInstance().initData();
		tabbedPane.addTab("SD Dongle", ButtonIcons.getIcon("sd32"), SdDonglePanel.getInstance());
		SdDonglePanel.getInstance().initData();

		return tabbedPane;
	}
}
