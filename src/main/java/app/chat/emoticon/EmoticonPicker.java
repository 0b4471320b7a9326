/*
 * Builds an undecorated dialog laid out as a grid of emoticon buttons, eight to a row, and showAt
 * sizes it and shows it at a given point. A button click disposes of the dialog and then passes
 * that emoticon's code to the callback. Losing focus disposes of it with no callback.
 */
package app.chat.emoticon;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A small borderless window with a button for each emoticon. A click hands the emoticon's code
 * to the callback and closes the window; so does a click elsewhere, without a choice.
 */
public class EmoticonPicker extends JDialog {

	private static final long serialVersionUID = 1L;

	public EmoticonPicker(final EmoticonCallback callback) {
		setUndecorated(true);
		JPanel grid = new JPanel(new GridLayout(0, 8));
		for (final EmoticonIcon icon : EmoticonIcons.getIcons()) {
			JButton button = new JButton(icon);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
					callback.onSelect(icon.getCode());
				}
			});
			grid.add(button);
		}
		setContentPane(grid);
		addWindowFocusListener(new WindowAdapter() {
			public void windowLostFocus(WindowEvent e) {
				dispose();
			}
		});
	}

	public void showAt(Point location) {
		// pack sizes the window to fit the grid before it is placed and shown.
		pack();
		setLocation(location);
		setVisible(true);
	}
}
