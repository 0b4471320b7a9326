/*
 * A small undecorated window with a centred "Loading..." label, sized to fit in the constructor.
 */
package ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A borderless window shown while the application starts; the caller places, shows and disposes
 * it.
 */
public class SplashWindow extends JWindow {

	public SplashWindow() {
		JLabel label = new JLabel("Loading...", JLabel.CENTER);
		// A gray line on the outside with 30 pixels of padding above and below and 60 at the
		// sides.
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(30, 60, 30, 60)));
		getContentPane().add(label);
		// pack sizes the window to the label and border, so the caller only places and shows it.
		pack();
	}
}
