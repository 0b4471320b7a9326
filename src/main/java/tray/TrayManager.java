/*
 * Holds a single tray icon with a popup menu shown on the platform's popup click. init creates it
 * once, and getInstance gives it until dispose removes it.
 */
package tray;

import app.logging.LogConfig;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * The program's icon in the system tray (java.awt.SystemTray). getInstance is null until init
 * has put the icon there, and stays null where the platform has no tray.
 */
public class TrayManager {
	private static Logger logger = LogConfig.getLogger(TrayManager.class);
	private static TrayManager instance = null;
	private TrayIcon trayIcon;
	private JPopupMenu popupMenu = null;

	public static TrayManager getInstance() {
		return instance;
	}

	public static synchronized TrayManager init(Image image, String title) {
		// A second init returns the existing icon; with no system tray the result stays null.
		if (instance == null && SystemTray.isSupported()) {
			try {
				TrayManager tray = new TrayManager();
				tray.trayIcon = new TrayIcon(image, title);
				tray.trayIcon.setImageAutoSize(true);
				// PopupTrigger is an inner class, so it reads popupMenu from this tray and picks
				// up a menu set later.
				tray.trayIcon.addMouseListener(tray.new PopupTrigger());
				SystemTray.getSystemTray().add(tray.trayIcon);
				// instance is set only once add has succeeded, so an AWTException leaves it null
				// and a later init can try again.
				instance = tray;
			} catch (AWTException e) {
				logger.warn(e, e);
			}
		}
		return instance;
	}

	public void addListener(MouseListener listener) {
		trayIcon.addMouseListener(listener);
	}

	/**
	 * The menu shown by the platform's popup click on the icon.
	 */
	public void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
	}

	public void updateTitle(String title) {
		trayIcon.setToolTip(title);
	}

	public void dispose() {
		SystemTray.getSystemTray().remove(trayIcon);
		// Clearing instance lets a later init put a new icon in the tray.
		instance = null;
	}

	private class PopupTrigger extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// Both press and release are checked, because platforms differ on which of them is the
			// popup trigger.
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			showPopup(e);
		}

		private void showPopup(MouseEvent e) {
			// Nothing shows until setPopupMenu has given a menu.
			if (e.isPopupTrigger() && popupMenu != null) {
				popupMenu.setLocation(e.getX(), e.getY());
				popupMenu.setInvoker(popupMenu);
				popupMenu.setVisible(true);
			}
		}
	}
}
