package com.jeans.trayicon;

import java.awt.Window;

/**
 * Stand-in for the Windows tray-icon library (a JNI library of the Windows host), of which the
 * chat window calls only flashWindow, and only on Windows. The taskbar flashing it asks for has no
 * counterpart here, so the window is left as it is.
 */
public class WindowsTrayIcon {

	/**
	 * Would flash the window's taskbar button until the user turns to it.
	 */
	public static void flashWindow(Window window) throws TrayIconException {
	}
}
