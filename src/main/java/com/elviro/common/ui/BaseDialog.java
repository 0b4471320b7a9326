/*
 * JDialog whose close and show behaviour is driven by three flags and an optional anchor point. On
 * close it either just hides (hideOnClose), or lets Swing handle the event and then strips its
 * content unless keepContent is set, exiting the JVM if exitOnClose is set. setVisible(true)
 * passes the dialog to CommonUtils.formatBytes when no lastLocation is set, and otherwise places
 * it above that point.
 */
package com.elviro.common.ui;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

import com.elviro.common.CommonUtils;

public class BaseDialog extends JDialog {
	
	private boolean exitOnClose = false;
	
	private boolean keepContent = false;
	
	private boolean hideOnClose = false;

	private Point lastLocation = null;
	
	protected void processWindowEvent(WindowEvent e) {
		// if hide on close and close clicked, rather hide and don't fully dispose.
		if (hideOnClose && e.getID() == WindowEvent.WINDOW_CLOSING) {
			setVisible(false);
			return;
		}
		else {
			super.processWindowEvent(e);
		}
		
		// Reached only when hideOnClose is false, after the default handling of the event.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if(!keepContent) {
				getContentPane().removeAll();
			}
			this.removeAll();
			if (exitOnClose) {
				System.exit(0);
			}
		}
	}

    /**
     * Owner used by the single-argument constructor; set it before constructing the dialogs that
     * should belong to it.
     */
    private static Frame defaultOwner = null;
	
	public BaseDialog(JPanel panel) {
		super(defaultOwner);
    	// The title comes from the panel's component name, which may be null.
    	this.setTitle(panel.getName());
    	this.setContentPane(panel);
	}
	
	public BaseDialog(JPanel panel, Frame owner) {
		super(owner);
    	this.setTitle(panel.getName());
    	this.setContentPane(panel);
	}

	
	public void setVisible(boolean visible) {
		if (visible) {
			if (lastLocation == null) {
				CommonUtils.formatBytes(this);
			}
			else {
				// Puts the bottom edge at lastLocation's y, clamped to 0: with lastLocation (300,
				// 500) and height 200 the dialog goes to (300, 300); with height 600 y would be
				// -100 and becomes 0.
				int y = ((int) lastLocation.getY()) - getHeight();
				if (y < 0) {
					y = 0;
				}
				this.setLocation(((int)lastLocation.getX()), y);
			}
		}
		super.setVisible(visible);
	}
	
	
	public void dispose() {
		// Hiding goes through the overridden setVisible, which, given false, only forwards to
		// JDialog.
		if (hideOnClose) {
			setVisible(false);
		}
		if(!keepContent) {
			this.getContentPane().removeAll();
		}
		super.dispose();
	}
	
    public boolean isKeepContent() {
		return keepContent;
	}

	public boolean isExitOnClose() {
		return exitOnClose;
	}

	public void setKeepContent(boolean keepContent) {
		this.keepContent = keepContent;
	}

	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}

	public static Frame getDefaultOwner() {
		return defaultOwner;
	}

	public static void setDefaultOwner(Frame _defaultOwner) {
		defaultOwner = _defaultOwner;
	}

	public boolean isHideOnClose() {
		return hideOnClose;
	}

	public void setHideOnClose(boolean hideOnClose) {
		this.hideOnClose = hideOnClose;
	}

	public Point getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(Point lastLocation) {
		this.lastLocation = lastLocation;
	}
	
    
}
