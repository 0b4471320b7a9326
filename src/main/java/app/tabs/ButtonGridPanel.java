/*
 * A vertical column of buttons for an OutlookPanel tab, where each button is paired with a
 * component that is shown in the container's content area when the button is clicked. addButton
 * stores the pair at the next index, tags the button with that index as its action command, and
 * registers this panel as its listener. actionPerformed parses the command back into the index and
 * passes the stored component to the container set by addTo. addTo must run before a click, or the
 * null container is dereferenced.
 */
package app.tabs;

import app.logging.LogConfig;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class ButtonGridPanel extends JPanel implements TabItem, ActionListener {

	private static Logger logger = LogConfig.getLogger(ButtonGridPanel.class);
	private OutlookPanel tabContainer = null;
	/**
	 * Parallel arrays indexed by buttonCount, with capacity fixed at ten pairs.
	 */
	private JButton[] buttons = new JButton[10];
	private JComponent[] components = new JComponent[10];
	private GridBagLayout layout = new GridBagLayout();
	private GridBagConstraints constraints = new GridBagConstraints();
	private int buttonCount = 0;

	public ButtonGridPanel() {
		initLayout();
	}

	public void initLayout() {
		constraints.anchor = GridBagConstraints.NORTH;//仅用于组件小于其显示区域时
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		Insets insets = new Insets(5, 10, 5, 10);
		constraints.insets = insets;
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		this.setLayout(layout);
	}

	public void addButton(JButton button, JComponent component) {
		buttons[buttonCount] = button;
		components[buttonCount] = component;
		buttons[buttonCount].setActionCommand(String.valueOf(buttonCount));
		buttons[buttonCount].addActionListener(this);
		buttons[buttonCount].setHorizontalAlignment(SwingConstants.LEFT);
		buttons[buttonCount].setMaximumSize(new Dimension(100, 50));
		this.add(buttons[buttonCount], constraints);
		// One constraints object is reused, so advancing gridy after each add places the next
		// button on the row below.
		constraints.gridy++;
		buttonCount++;
	}

	public void addTo(OutlookPanel container) {
		this.tabContainer = container;
	}

	// -----------------------------------------------------------[Events handling]

	public void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();
		int i;
		try {
			i = Integer.parseInt(actionCommand);
			// A null component leaves the current content unchanged.
			if (components[i] != null) {
				tabContainer.setContent(components[i]);
			}
		} catch (NumberFormatException e) {
			logger.error(e, e);
		}
	}
}
