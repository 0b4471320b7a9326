/*
 * Lays out a fixed about box from the "about" message bundle and a logo, and keeps one dialog for
 * the whole program, created by the first getInstance call.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import i18n.Messages;

/**
 * The application's about box: its logo, product name and version (bundle "about").
 */
public class AboutDialog extends JDialog {

	/**
	 * Later getInstance calls return this dialog and ignore their owner and logo arguments; it is
	 * never rebuilt.
	 */
	private static AboutDialog instance = null;

	public static AboutDialog getInstance(Frame owner, ImageIcon logo) {
		if (instance == null) {
			instance = new AboutDialog(owner, logo);
		}
		return instance;
	}

	private AboutDialog(Frame owner, ImageIcon logo) {
		// Modal: setVisible(true) blocks its caller until OK hides the dialog.
		super(owner, Messages.lookup("about"), true);
		JPanel textPanel = new JPanel(new GridLayout(2, 1));
		textPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
		textPanel.add(new JLabel(Messages.lookup("about", "productName")));
		textPanel.add(new JLabel(Messages.lookup("about", "version") + " "
				+ Messages.lookup("about", "versionNumber")));
		JButton okButton = new JButton(Messages.lookup("ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding instead of disposing keeps the single instance ready to show again.
				setVisible(false);
			}
		});
		JPanel southPanel = new JPanel();
		southPanel.add(okButton);
		JLabel logoLabel = new JLabel(logo);
		logoLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(logoLabel, BorderLayout.WEST);
		getContentPane().add(textPanel, BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		// pack sets the size once, from the logo and the label texts.
		pack();
	}
}
