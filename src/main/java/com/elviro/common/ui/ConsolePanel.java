/*
 * Shows read-only log lines in color in a scrolling text pane, with a right-click menu to copy the
 * selection or clear everything. The constructor builds five foreground styles and caches the
 * pane's document. appendColored picks a style by color name and writes into that document, and
 * clear empties it. Once the text passes 64000 characters, each append first trims from the start.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import i18n.Messages;
import app.logging.LogConfig;

public class ConsolePanel extends JPanel {
	protected Logger logger = LogConfig.getLogger(ConsolePanel.class);

	protected JTextPane textPane = new JTextPane();

	/* text color styles */
	protected SimpleAttributeSet redStyle, blackStyle, grayStyle, greenStyle,
			whiteStyle;

	/**
	 * Taken from the text pane in the constructor; every append and clear writes here rather than
	 * through the pane.
	 */
	protected Document document;

	protected JPopupMenu popupMenu = new JPopupMenu();

	protected JMenuItem clearItem = new JMenuItem(Messages.lookup("clear"));
	protected JMenuItem copyItem = new JMenuItem(Messages.lookup("copy"));

	public ConsolePanel() {
		setLayout(new BorderLayout());
		add(new JScrollPane(textPane), BorderLayout.CENTER);
		redStyle = new SimpleAttributeSet();
		blackStyle = new SimpleAttributeSet();
		grayStyle = new SimpleAttributeSet();
		greenStyle = new SimpleAttributeSet();
		whiteStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(redStyle, Color.red);
		StyleConstants.setForeground(blackStyle, Color.black);
		StyleConstants.setForeground(grayStyle, Color.gray);
		StyleConstants.setForeground(greenStyle, Color.green);
		StyleConstants.setForeground(whiteStyle, Color.white);
		document = textPane.getDocument();
		textPane.setEditable(false);
		popupMenu.add(copyItem);
		popupMenu.add(clearItem);
		// Ctrl+C copies the pane's current selection, the same as choosing the menu item.
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		copyItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						textPane.copy();
					}
				});
		clearItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				clear();
			}
		});
		textPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// isMetaDown is true for a right-button release, so the menu also opens on
				// platforms that report the popup trigger on press rather than release.
				if (e.isPopupTrigger() || e.isMetaDown())
					popupMenu.show(textPane, e.getX(), e.getY());
			}
		});
	}

	@Override
	public boolean isEnabled() {
		// Reports the text pane's state, not this panel's own enabled flag.
		return textPane.isEnabled();
	}

	public void setEditable(boolean isedit) {
		textPane.setEditable(isedit);
	}

	public void append(String log) {
		// Plain appends are always written in black.
		appendColored(log, "black");
	}

	public void appendIcon(Icon i) {
		textPane.insertIcon(i);
	}

	public void appendColored(String log, String color) {
		String logString = log;
		String ls = "\n";
		try {
			// once the document exceeds 64000 characters, drop text from the start
			if (document.getLength() > 64*1000) {
				// Trims as many characters as the new text has, not counting its newline: at
				// length 64010, appending "abc" removes 3 and adds 4, leaving 64011.
				document.remove(0, log.length());
			}
			// A name other than these five inserts nothing, though the trim above may already have
			// run; a null color throws and the catch below swallows it.
			if (color.equals("red")) {
				document.insertString(document.getLength(), logString + ls,
						redStyle);
			} else if (color.equals("black")) {
				document.insertString(document.getLength(), logString + ls,
						blackStyle);
			} else if (color.equals("gray")) {
				document.insertString(document.getLength(), logString + ls,
						grayStyle);
			} else if (color.equals("green")) {
				document.insertString(document.getLength(), logString + ls,
						greenStyle);
			} else if (color.equals("white")) {
				document.insertString(document.getLength(), logString + ls,
						whiteStyle);
			}
			textPane.setSelectionStart(document.getLength());
		} catch (Exception e) {
		}
	}

	/**
	 * Empty hooks that subclasses can override.
	 */
	public void onShow() {
	}
	public void onHide() {
	}

	public void clear() {
		if (document == null)
			return;
		try {
			document.remove(0, document.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		// With the document now empty, this puts the selection start back at 0.
		textPane.setSelectionStart(document.getLength());
	}

}
