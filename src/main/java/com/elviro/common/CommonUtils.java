/*
 * Static helpers with one shared Random. getTimeString and currentTimeString lead to the long
 * overload, sortVector to the Vector overload, and ownerFrameOf to getParentFrame, so each
 * behaviour lives in one place. Window lookups go through windowOf, which treats a window as its
 * own holder.
 */
package com.elviro.common;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Helpers shared by the whole suite: pauses, windows, sizes, times and sorting. formatBytes
 * stands for four things, told apart by its arguments.
 */
public class CommonUtils {

	private static final String[] SIZE_UNITS = { "", "K", "M", "G", "T", "P", "E" };
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * One generator serves every call to randomString.
	 */
	private static final Random random = new Random();

	/**
	 * Sleeps, ignoring interrupts, so callers need no try block.
	 */
	public static void sleep(long millis) {
		try {
			// An interrupt ends the sleep early, and the method returns normally.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The window that holds the component, or the component itself when it is a window.
	 */
	public static Window windowOf(Component component) {
		if (component instanceof Window)
			return (Window) component;
		// Gives null for a component that is not in any window.
		return SwingUtilities.getWindowAncestor(component);
	}

	/**
	 * The first frame among the component's window and that window's owners, or null.
	 */
	public static Frame getParentFrame(Component component) {
		Window window = windowOf(component);
		// Walks up the owner chain, so a dialog owned by a frame gives that frame. A dialog with
		// no frame among its owners gives null.
		while (window != null && !(window instanceof Frame))
			window = window.getOwner();
		return (Frame) window;
	}

	public static Frame ownerFrameOf(Component component) {
		return getParentFrame(component);
	}

	/**
	 * The frame or dialog that holds the component, for setting its glass pane.
	 */
	public static RootPaneContainer getRootFrame(Component component) {
		// A window that is not a RootPaneContainer, such as a plain AWT Frame, makes this cast
		// throw ClassCastException. A component outside any window gives null.
		return (RootPaneContainer) windowOf(component);
	}

	/**
	 * Size with a binary prefix, callers append the unit: 1536 gives "1.5K", 100 gives "100".
	 */
	public static String formatBytes(double size) {
		int unit = 0;
		// Divides while the size is at least 1024, and stops at E. For example, 1048576 gives
		// "1.0M". Negative sizes scale the same way. The decimal separator follows the default
		// locale.
		while (Math.abs(size) >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		// Whole units are rounded: 100.6 gives "101".
		return (unit == 0 ? String.valueOf(Math.round(size)) : String.format("%.1f", size)) + SIZE_UNITS[unit];
	}

	/**
	 * A time as text: style 11 gives a compact stamp for file names ("20240131235959"), every
	 * other style the date and time ("2024-01-31 23:59:59").
	 */
	public static String formatBytes(long millis, int style) {
		// A new formatter is built on each call, because SimpleDateFormat instances are not meant
		// to be shared across threads. The default time zone applies.
		String pattern = style == 11 ? "yyyyMMddHHmmss" : "yyyy-MM-dd HH:mm:ss";
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static String getTimeString(int style) {
		return formatBytes(System.currentTimeMillis(), style);
	}

	public static String currentTimeString(int style) {
		return getTimeString(style);
	}

	/**
	 * Centres the window on the screen.
	 */
	public static void centerWindow(Window window) {
		// Placing the window relative to null centres it on the screen.
		window.setLocationRelativeTo(null);
	}

	public static void formatBytes(Window window) {
		centerWindow(window);
	}

	public static void centerDialog(Dialog dialog) {
		centerWindow(dialog);
	}

	/**
	 * Sorts the vector in place; a null comparator sorts by the elements' natural order.
	 */
	@SuppressWarnings("unchecked")
	public static void formatBytes(Vector vector, Comparator comparator) {
		// With a null comparator, the elements must be Comparable, or ClassCastException is
		// thrown.
		Collections.sort(vector, comparator);
	}

	public static void sortVector(Vector vector) {
		formatBytes(vector, null);
	}

	/**
	 * Milliseconds as hours, minutes and seconds: 3723000 gives "1:02:03", -5000 gives "-0:00:05".
	 */
	public static String formatDuration(long millis) {
		long seconds = Math.abs(millis) / 1000;
		// The sign is handled apart from the digits so negative durations keep it. Hours do not
		// wrap: 90000000 gives "25:00:00".
		return String.format("%s%d:%02d:%02d", millis < 0 ? "-" : "", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Letters and digits chosen at random, for names that should not repeat.
	 */
	public static String randomString(int length) {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		return text.toString();
	}

	public static Properties loadProperties(String path) throws IOException {
		Properties properties = new Properties();
		// A missing file throws FileNotFoundException. The finally block closes the stream even
		// when load fails.
		InputStream input = new FileInputStream(path);
		try {
			properties.load(input);
		} finally {
			input.close();
		}
		return properties;
	}

	/**
	 * Gives every font of the look and feel the size, keeping its face and style.
	 */
	public static void setDefaultFontSize(int size) {
		// The keys are copied into a list first, so the UIManager.put calls do not disturb the
		// enumeration being walked. Components created earlier keep their fonts until their UI is
		// updated.
		for (Object key : Collections.list(UIManager.getDefaults().keys())) {
			Object value = UIManager.get(key);
			if (value instanceof Font)
				UIManager.put(key, new FontUIResource(((Font) value).deriveFont((float) size)));
		}
	}

	public static void setWindowLocation(Window window, Point location) {
		window.setLocation(location);
	}
}
