/*
 * Reacts to status events of type 2 by subtype, acting only when the status is -1. Subtype 1 deals
 * with a missing or removed key. Subtypes 2, 3 and 4 show user PIN, CRA and SO PIN warnings when
 * the event has no detail. The handler is a single instance created when the class loads.
 */
package com.elviro.vpn.gui.usb;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.gui.VpnMainFrame;

import events.EventBase;
import events.StatusListener;

import i18n.Messages;

public class UsbKeyEventHandler implements StatusListener {
	
	private static UsbKeyEventHandler instance = new UsbKeyEventHandler();

	public static UsbKeyEventHandler getInstance(){
		return instance;
	}

	private UsbKeyEventHandler()
	{
		super();
	}
	
	/**
	 * Other types, statuses and subtypes have no effect; the message dialogs are modal, so the
	 * calling thread waits on each one.
	 */
	public void onVpnEvent(final EventBase evt)
	{
		// only USB dongle events are handled here
		if(evt.getType()!=2) return;
		switch(evt.getSubtype())
		{
		case 1:
			// Code 1 covers a key that is not found (detail null) and a key that was removed
			// (detail "removed"); only status -1 is acted on.
			if( evt.getStatus() == -1 )
			{
                                // Outside client mode a missing key starts a thread that never
                                // ends, so the VPN keeps being stopped even after the dialogs
                                // below are dismissed.
                                if (!ClientSettings.getInstance().isClientMode() && evt.getDetail() == null) {
                                    //stop vpn, repeated every five seconds
                                    new Thread() {
                                        @Override
                                        public void run() {
                                        	while (true) {
                                        		CommonUtils.sleep(5000L);
                                        		VpnController.getInstance().stopVpn();
                                        	}
                                        }
                                    }.start();
                                }
                                
                                // Trace for a missing key (detail null): in client mode only the
                                // not-found warning shows; otherwise the thread starts, the
                                // not-found warning shows, then the restart prompt, then the exit
                                // with code -1.
                                if(evt.getDetail() == null) {
					javax.swing.JOptionPane.showMessageDialog(VpnMainFrame.getInstance(), 
		                    Messages.lookup("usb", "cantFindUSBKey"),
		                    Messages.lookup("warning"), javax.swing.JOptionPane.WARNING_MESSAGE);
				}
				else if(evt.getDetail().equals("removed")) {
                                    // A removed key stops the VPN at once, before the warning, and
                                    // then exits with code -1.
                                    VpnController.getInstance().stopVpn();
                                    javax.swing.JOptionPane.showMessageDialog(VpnMainFrame.getInstance(), 
		                    Messages.lookup("usb","usbKeyRemoved"),
		                    Messages.lookup("warning"), javax.swing.JOptionPane.WARNING_MESSAGE);
				    
                                     VpnMainFrame.exitWithCode(-1,true);
				}
                                
                                if (!ClientSettings.getInstance().isClientMode()) {
                                     if(evt.getDetail() == null) {
                                        javax.swing.JOptionPane.showMessageDialog(VpnMainFrame.getInstance(), 
                                            Messages.lookup("usb", "plugUSBDongleRestartVPN"),
                                            Messages.lookup("warning"), javax.swing.JOptionPane.WARNING_MESSAGE);
                                            VpnMainFrame.exitWithCode(-1,true);
                                    }
                                    else {
                                            javax.swing.JOptionPane.showMessageDialog(VpnMainFrame.getInstance(), 
                                            Messages.lookup("usb", "cantFindUSBKey"),
                                            Messages.lookup("warning"), javax.swing.JOptionPane.WARNING_MESSAGE);
                                    }
                                }
			}
			break;
		case 2:
			// User PIN errors produce a warning only when the event has no detail.
			if( evt.getStatus() == -1 && evt.getDetail() == null)
                        {
				javax.swing.JOptionPane.showMessageDialog(null, 
                                        Messages.lookup("usb","userPINError"),
                                        Messages.lookup("warning"), javax.swing.JOptionPane.WARNING_MESSAGE);

			}
			break;
		case 4:
			if( evt.getStatus() == -1 )
			{
                                if (evt.getDetail() == null)
                                    javax.swing.JOptionPane.showMessageDialog(null, 
                                        Messages.lookup("usb", "soPINError"),
                                        Messages.lookup("warning"), 
					javax.swing.JOptionPane.WARNING_MESSAGE);
			}
			break;
		case 3:
			// CRA errors, like the PIN errors, produce a warning only with status -1 and no
			// detail.
			if( evt.getStatus() == -1 && evt.getDetail() == null)
			{
				javax.swing.JOptionPane.showMessageDialog(null, 
                                        Messages.lookup("usb","craError"),
                                        Messages.lookup("warning"), javax.swing.JOptionPane.WARNING_MESSAGE);

			}
			break;
		}
	}

}
