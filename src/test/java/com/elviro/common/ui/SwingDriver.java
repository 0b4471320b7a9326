/*
 * Test helpers for Swing: a recursive component search, lookup of a button by its text, a click
 * run on the event thread while the calling thread watches for new dialogs, and closing every
 * window. click and answer work as a pair: click returns the modal dialog a click opened, and
 * answer presses that dialog's first button, which lets the first click finish.
 */
package com.elviro.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives Swing panels from a test thread: clicks buttons on the event thread and answers the
 * dialogs they open. Needs a display.
 */
public class SwingDriver {

	/** The components of a type inside c, in layout order. */
	public static <T> List<T> find(Component c, Class<T> type) {
		// Depth-first: c itself comes before its children, each child's subtree in the order
		// getComponents gives.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * Returns the first button in that order whose text equals text exactly; a missing button
	 * fails the test.
	 */
	public static AbstractButton button(Component c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Clicks on the event thread. Returns the dialog that the click opened, or null once the click
	 * is handled without one; a modal dialog keeps the click going until it is closed.
	 */
	public static JDialog click(final AbstractButton b) throws Exception {
		// The windows already open, so a dialog counts as new only if it was not among them.
		List<Window> before = Arrays.asList(Window.getWindows());
		final CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// doClick(0) presses with no visible delay; if the click opens a modal dialog,
				// this call does not return until the dialog closes, so the latch stays shut.
				b.doClick(0);
				done.countDown();
			}
		});
		// Checks every 20 ms for a new showing dialog while the click is still running; the loop
		// ends once the latch opens.
		while (!done.await(20, TimeUnit.MILLISECONDS)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !before.contains(w)) {
					return (JDialog) w;
				}
			}
		}
		return null;
	}

	/** Answers a message dialog with its (first) button and returns its message. */
	public static String answer(JDialog dialog) throws Exception {
		JOptionPane pane = find(dialog, JOptionPane.class).get(0);
		// Pressing the pane's button closes the modal dialog, which lets the click that opened it
		// finish.
		click(find(pane, AbstractButton.class).get(0));
		return String.valueOf(pane.getMessage());
	}

	public static void closeAll() throws Exception {
		// Disposes on the event thread and waits for it, so the caller goes on only after every
		// window is gone.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
	}
}
