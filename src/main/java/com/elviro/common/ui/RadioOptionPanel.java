package com.elviro.common.ui;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import com.elviro.common.CommonUtils;

/**
 * RadioOptionPanel constructs a panel contains a set of radio button options and
 * a check box, it is primary used for multi-option dialog.
 */
public class RadioOptionPanel extends OkCancelPanel {
	// private vairiables
	private JCheckBox rememberBox = new JCheckBox();
	private JRadioButton[] radioButtons = null;
	private int optionCount = 0;
	private String[] optionLabels = null;
	private String rememberText = "Remember my decision.";
	private int defaultIndex = 0;
	private boolean rememberChecked = false;
	private boolean confirmed = false;

	/**
	 * Constructor
	 * 
	 * @param optionCount
	 *            the amount of choices
	 */
	public RadioOptionPanel(int optionCount, String[] optionLabels,
			String rememberText, int defaultIndex, boolean rememberChecked) {
		// optionLabels needs at least optionCount entries, and defaultIndex must be below
		// optionCount. Otherwise buildPanel throws ArrayIndexOutOfBoundsException.
		super();
		this.confirmed = false;
		this.optionCount = optionCount;
		this.optionLabels = optionLabels;
		this.rememberText = rememberText;
		this.defaultIndex = defaultIndex;
		this.rememberChecked = rememberChecked;

		radioButtons = new JRadioButton[optionCount];
		for (int i = 0; i < optionCount; i++)
			radioButtons[i] = new JRadioButton();
	}

	/**
	 * Recall to get panel to refresh the layout
	 */
	@Override
	public void buildPanel() {
		super.buildPanel();
		// add option radios
		ButtonGroup radioGroup = new ButtonGroup();
		// Each option takes a new row below the rows the superclass already placed: radio in
		// column 0, label in column 1.
		for (int i = 0; i < optionCount; i++) {
			constraints.gridx = 0;
			constraints.gridy++;
			contentPanel.add(radioButtons[i], constraints);
			radioGroup.add(radioButtons[i]);
			constraints.gridx++;
			contentPanel.add(new JLabel(optionLabels[i]), constraints);
		}
		// add checkbox
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(rememberBox, constraints);
		constraints.gridx++;
		contentPanel.add(new JLabel(rememberText), constraints);

		// A negative defaultIndex selects the first option and leaves the remember box unchecked,
		// whatever rememberChecked says. With zero options this throws.
		if (defaultIndex >= 0) {
			radioButtons[defaultIndex].setSelected(true);
			rememberBox.setSelected(rememberChecked);
		}
		else
		    radioButtons[0].setSelected(true);
	}

	/**
	 * Respond to an ok
	 */
	@Override
	protected void onOk() {
		// Set before hiding, because hiding a modal dialog resumes the caller that then reads
		// isConfirmed.
		confirmed = true;
		CommonUtils.windowOf(this).setVisible(false);
	}

	/**
	 * return whether answer is confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * Respond to cancel button by closing the dialog
	 */
	@Override
	protected void onCancel() {
		// Clearing the flag means a panel reused after an earlier OK reports false.
		this.confirmed = false;
		super.onCancel();
	}

	/**
	 * Return the selected index selected
	 */
	public int getSelectedIndex() {
		// Returns -1 only when nothing is selected; after buildPanel one option always is.
		for (int i = 0; i < optionCount; i++) {
			if (radioButtons[i].isSelected())
				return i;
		}
		return -1;
	}

	/**
	 * check if remember was selected
	 */
	public boolean isRememberChecked() {
		// Reads the live checkbox, not the rememberChecked value passed to the constructor.
		return rememberBox.isSelected();
	}

	/**
	 * for test
	 */
	public static void main(String[] args) {
		String[] tmpStrings = new String[] { "test1", "test2" };
		RadioOptionPanel p = new RadioOptionPanel(2, tmpStrings,
				"remember it", 1, true);
		p.buildPanel();
		BaseDialog dlg = new BaseDialog(p);
		dlg.setSize(600, 200);
		dlg.setExitOnClose(true);
		dlg.setVisible(true);
	}
}
