package com.jeans.trayicon;

/**
 * Stand-in for the Windows tray-icon library's error (see WindowsTrayIcon).
 */
public class TrayIconException extends Exception {

	private static final long serialVersionUID = 1L;
}
