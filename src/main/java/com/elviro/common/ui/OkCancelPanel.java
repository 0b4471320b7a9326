package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import com.elviro.common.CommonUtils;

import i18n.Messages;

/**
 * A base class for a JPanel containing a panel for buttons on the
 * bottom of the panel. The following methods can be overriden to
 * refocus default functionality.
 * <ul>
 * <ul>
 * <li> <b>onOk() </b> - handles the ok action
 * <li> <b>onCancel() </b> - handles the cancel action
 * </ul>
 */
public class OkCancelPanel extends FormPanel {
	// protected variables
	protected JPanel buttonPanel = new JPanel();
	protected JButton okButton = new JButton(Messages.lookup("ok"));
	protected JButton cancelButton = new JButton(Messages.lookup("cancel"));
	/**
	 * Read only in buildPanel, so a subclass must change it before that call.
	 */
	protected String buttonPosition = BorderLayout.SOUTH; 
	protected FlowLayout buttonLayout = new FlowLayout();

	public OkCancelPanel() {
	}

	/**
	 * Call once; a second call adds the buttons and registers this panel as their listener again.
	 */
	@Override
	public void buildPanel() {
		super.buildPanel();
        buttonLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		this.add(buttonPanel, buttonPosition);
	}

	protected void onOk() {
	}

	/**
	 * Hides the enclosing window without disposing it, so it can be shown again.
	 */
	protected void onCancel() {
		CommonUtils.windowOf(this).setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The superclass handles the event first; actionCommand is read only after that call.
		super.actionPerformed(ae);
		if (actionCommand.equals("cancel")) {
			onCancel();
		} else if (actionCommand.equals("ok")) {
			onOk();
		}
	}

}
