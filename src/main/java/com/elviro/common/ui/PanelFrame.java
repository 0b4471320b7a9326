/*
 * A JFrame showing the given panel; processWindowEvent lets the normal close handling run before
 * it may end the JVM.
 */
package com.elviro.common.ui;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A frame showing one panel; closing it ends the program when exitOnClose is set.
 */
public class PanelFrame extends JFrame {

	private boolean exitOnClose = false;

	public PanelFrame(JPanel panel) {
		setContentPane(panel);
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING && exitOnClose) {
			// Exits with status 0 after the superclass has handled the close.
			System.exit(0);
		}
	}

	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}
}
