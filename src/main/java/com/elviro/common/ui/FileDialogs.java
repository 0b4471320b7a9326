/*
 * Puts a JFileChooser's setup, display and result into one call that returns a path. The short
 * form fixes single selection, files only and the default approve text. Every dialog uses the
 * shared parentFrame as owner.
 */
package com.elviro.common.ui;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal file choosers for loading (mode 0) and saving (mode 1) a file.
 */
public class FileDialogs {

	/**
	 * Owner of the dialogs; null centres them on the screen.
	 */
	public static Frame parentFrame = null;

	public static String showDialog(int mode, String ext, String defaultName, String title) {
		return showDialog(mode, false, defaultName, JFileChooser.FILES_ONLY, ext, null, title);
	}

	/**
	 * Returns the chosen path, or null when the dialog is cancelled or closed. ext (".cfg") is
	 * the file filter, defaultName the proposed file, approveText the approve button's text.
	 */
	public static String showDialog(int mode, boolean multiSelection, String defaultName,
			int selectionMode, String ext, String approveText, String title) {
		JFileChooser chooser = new JFileChooser();
		// Any mode other than 1 opens a load dialog.
		chooser.setDialogType(mode == 1 ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
		chooser.setMultiSelectionEnabled(multiSelection);
		chooser.setFileSelectionMode(selectionMode);
		chooser.setDialogTitle(title);
		if (ext != null && ext.length() > 1) {
			// The leading dot is cut off, so ".cfg" filters on "cfg"; a bare "." or empty ext
			// leaves every file shown.
			chooser.setFileFilter(new FileNameExtensionFilter("*" + ext, ext.substring(1)));
		}
		if (defaultName != null) {
			// The proposed name is placed in the chooser's starting directory.
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultName));
		}
		// A null approveText keeps the approve button text of the dialog type.
		if (chooser.showDialog(parentFrame, approveText) != JFileChooser.APPROVE_OPTION
				|| chooser.getSelectedFile() == null) {
			return null;
		}
		return chooser.getSelectedFile().getAbsolutePath();
	}
}
