/*
 * Shows a JPanel in a new packed JFrame that ends the JVM when its window closes, but only while
 * the shared static exitOnClose flag is true.
 */
package com.elviro.common.ui;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

import com.elviro.common.CommonUtils;

public class AppFrameLauncher {
	public static boolean exitOnClose = false;
	
    public AppFrameLauncher(JPanel panel) {        
    	// exitOnClose is static, so frames from every launcher read one flag, and clearing it
    	// later stops the exit for all of them.
    	this.exitOnClose = true;
    	JFrame frame = new JFrame() {
    		protected void processWindowEvent(WindowEvent e) {
    			super.processWindowEvent(e);

    			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
    				if (exitOnClose) {
    					System.exit(0);
    				}
    			}
    		}

    	};  
        frame.setContentPane(panel);
        frame.pack();
        CommonUtils.formatBytes(frame);
        frame.setVisible(true);
    }
}
