package com.elviro.common.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

import i18n.Messages;

/**
 * Static input helpers whose warning dialogs share one parent component.
 */
public class DialogUtils {
	/**
	 * The Constant ERROR_TYPE.
	 */
	public static final int ERROR_TYPE = 0;
	/**
	 * The Constant INFORMATION_TYPE.
	 */
	public static final int INFORMATION_TYPE = 1;
	/**
	 * The Constant WARNING_TYPE.
	 */
	public static final int WARNING_TYPE = 2;
	/**
	 * The Constant QUESTION_TYPE.
	 */
	public static final int QUESTION_TYPE = 3;
	/**
	 * The parent component.
	 */
	public static Component parentComponent = null;

	/**
	 * Gets the parent component.
	 * 
	 * @return Gets the component used as the parent component for dialog.
	 */
	public static Component getParentComponent() {
		return parentComponent;
	}

	/**
	 * Sets the parent component.
	 * 
	 * @param parent
	 *            the parent
	 */
	public static void setParentComponent(Component parent) {
		// Shared by every caller; null makes JOptionPane use its default frame.
		parentComponent = parent;
	}

	/**
	 * parse string to integer format
	 * 
	 * @param input
	 *            input string
	 * @param details
	 *            the tipString that will be used
	 * @param title
	 *            not used
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	public static int readInteger(String input, String details, String title)
			throws Exception {
		// Returns the trimmed input as an int, or shows a warning and throws. For example " 42 "
		// gives 42, while "4.2" or "99999999999" (outside the int range) fail. The title argument
		// is not used.
		int iResult = 0;
		// -- remove surrounding whitespace from input string
		if (input != null) {
			input = input.trim();
		}
		boolean hasError = false;

		// -- check if input string is empty
		if (input == null || input.length() == 0) {
			hasError = true;
			JOptionPane.showMessageDialog(parentComponent, details
					+ ":" + " can't be empty", Messages
					.lookup("warning"), JOptionPane.WARNING_MESSAGE);

		}

		// -- check if input string is integer format
		try {
			// -- parse input string and return to caller
			iResult = Integer.parseInt(input);
		} catch (NumberFormatException e) {
			hasError = true;
			JOptionPane.showMessageDialog(parentComponent, details
					+ ":" + " should input integer", Messages
					.lookup("warning"), JOptionPane.WARNING_MESSAGE);
		}
		// Both checks run and show their own warnings before a single exception is thrown.
		if (hasError) {
			throw new Exception("There is a error when parse integer");
		}
		return iResult;
	}

}
