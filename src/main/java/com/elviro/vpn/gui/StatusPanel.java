/*
 * Shows a status line as read-only HTML in a bevelled strip and opens clicked links in the system
 * browser. getInstance keeps one shared panel, but the constructor is public, so separate panels
 * can also be built. On macOS the preferred size is fixed at 1024 by 30 when the panel is built
 * and again on every text change.
 */
package com.elviro.vpn.gui;

import com.elviro.common.OsDetector;
import com.elviro.common.ui.viewer.BrowserLauncher2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class StatusPanel extends JPanel {

	private static StatusPanel instance = null;

	private JEditorPane editorPane = new JEditorPane("text/html", "");

	public static StatusPanel getInstance() {
		if (null == instance) {
			instance = new StatusPanel();
		}

		return instance;
	}

	public StatusPanel() {
		setBorder((BevelBorder) BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		setLayout(new BorderLayout());
		add(editorPane, BorderLayout.CENTER);
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(new HyperlinkListener() {

			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					BrowserLauncher2 launcher = new BrowserLauncher2();
					URL url = e.getURL();
					// getURL returns null when the href cannot be turned into a URL, so the raw
					// href text from the description is opened instead.
					if (url == null && e.getDescription() != null) {
						launcher.openUrl(e.getDescription());
					} else {
						launcher.openUrl(url);
					}
				}
			}
		});
		
		if (OsDetector.isMac()) {
			setPreferredSize(new Dimension(1024, 30));
		}
		
		
	}

	/**
	 * Replaces the entire HTML content and leaves the background set by any earlier two-argument
	 * call.
	 */
	public void setStatusText(String text) {
		editorPane.setText(text);
		
		if (OsDetector.isMac()) {
			setPreferredSize(new Dimension(1024, 30));
		}
	}

	/**
	 * The background colour stays until the next call of this two-argument version.
	 */
	public void setStatusText(String text, Color color) {
		editorPane.setText(text);
		editorPane.setBackground(color);		
		
		if (OsDetector.isMac()) {
			setPreferredSize(new Dimension(1024, 30));
		}
	}

}
