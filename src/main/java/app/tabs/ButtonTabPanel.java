/*
 * A fixed two-button tab for OutlookPanel: the constructor stacks both buttons in one grid column
 * and listens to them, and a click on the first replaces the container's content with a new "test"
 * button. The second button triggers nothing. addTo supplies the container, and until it runs,
 * clicks do nothing.
 */
package app.tabs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * TabItem with Button
 */
public class ButtonTabPanel extends JPanel implements TabItem, ActionListener {

	private OutlookPanel container = null;
	private JButton firstButton = new JButton();
	private JButton secondButton = new JButton();

	public ButtonTabPanel() {
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(3, 10, 3, 10);
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0D;
		setLayout(gridBagLayout1);
		firstButton.setText("button1");
		secondButton.setText("button2");
		this.add(firstButton, constraints);
		// The shared constraints are reused, so bumping gridy puts the second button under the
		// first.
		constraints.gridy++;
		this.add(secondButton, constraints);
		firstButton.addActionListener(this);
		secondButton.addActionListener(this);
	}

	public void addTo(OutlookPanel container) {
		this.container = container;
	}

	// ------------------------------------------------------------[Event handling]

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == firstButton && container != null) {
			container.setContent(new JButton("test"));
		}
	}
}
