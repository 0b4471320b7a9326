/*
 * Keeps one overlay panel per message text, made on first request and reused afterwards.
 * showProgress and hideProgress may be called from any thread; both queue the change for the Swing
 * event thread.
 */
package com.elviro.common.ui;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A glass pane that shows a message and a running progress bar over a window and keeps the
 * mouse away from the window while it is shown. One panel exists per message.
 */
public class ProgressPanel extends JPanel {

	private static Hashtable<String, ProgressPanel> instances = new Hashtable<String, ProgressPanel>();

	private JProgressBar progressBar = new JProgressBar();

	public static ProgressPanel getInstance(String message) {
		// Hashtable locks each call but not the get-then-put pair, so this block keeps two threads
		// from building two panels for one message.
		synchronized (instances) {
			ProgressPanel panel = instances.get(message);
			if (panel == null) {
				panel = new ProgressPanel(message);
				instances.put(message, panel);
			}
			return panel;
		}
	}

	public static ProgressPanel getDefault() {
		return getInstance("...");
	}

	private ProgressPanel(String message) {
		super(new GridBagLayout());
		setOpaque(false);
		JPanel box = new JPanel();
		box.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		box.add(new JLabel(message));
		box.add(progressBar);
		add(box);
		// An empty listener still makes the panel a mouse target, so clicks stop here and don't
		// reach the components beneath.
		addMouseListener(new MouseAdapter() {
		});
	}

	public void showProgress() {
		setRunning(true);
	}

	public void hideProgress() {
		setRunning(false);
	}

	private void setRunning(final boolean running) {
		// Swing components must be changed on the event thread; the queue also keeps show and hide
		// in the order they were called.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(running);
				setVisible(running);
			}
		});
	}
}
