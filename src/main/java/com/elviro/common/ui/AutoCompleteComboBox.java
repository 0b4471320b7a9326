/*
 * Editable JComboBox that hands auto-completion to a ComboBoxAutoCompleter built over itself. It
 * also adds helpers that read and write the editor's text and test membership by string value.
 */
package com.elviro.common.ui;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class AutoCompleteComboBox extends JComboBox {
	private ComboBoxAutoCompleter autoCompleter;

	public AutoCompleteComboBox() {
		super();
		initAutoComplete();
	}

	public AutoCompleteComboBox(ComboBoxModel aModel) {
		super(aModel);
		initAutoComplete();
	}

	public AutoCompleteComboBox(Object[] items) {
		super(items);
		initAutoComplete();
	}

	public AutoCompleteComboBox(List items) {
		// The list must actually be a Vector; any other List makes this cast throw
		// ClassCastException.
		super((Vector) items);
		initAutoComplete();
	}

	private void initAutoComplete() {
		this.setEditable(true);
		autoCompleter = new ComboBoxAutoCompleter(this);
	}

	public void autoCompleteText(String pattern) {
		autoCompleter.autoComplete(pattern, pattern.length());

	}

	public String getText2() {
		// Assumes the editor component is a JTextField; any other editor component makes this cast
		// fail.
		return ((JTextField) AutoCompleteComboBox.this.getEditor()
				.getEditorComponent()).getText();
	}

	public void setText2(String text) {
		((JTextField) AutoCompleteComboBox.this.getEditor()
				.getEditorComponent()).setText(text);
	}
	
	public boolean containsItem(String _item) {
		for (int i=0; i<this.getModel().getSize(); i++) {
			// Compares each element's string form, so an element of another type with the same
			// text still matches, and a null element matches "null".
			if ((""+this.getModel().getElementAt(i)).equals(_item)) {
				return true;
			}
		}
		return false;
	}

	public static void showDemo(String[] args) {
		JFrame f = new JFrame();
		Object[] items = { "zzz", "zba", "aab", "abc", "aab", "dfg", "aba",
				"hpp", "pp", "hlp", "dkl", "dxx" };
		// Sorting keeps the duplicate "aab" as two entries.
		Arrays.sort(items);
		JComboBox cb = new AutoCompleteComboBox(items);
		// Index -1 starts the box with nothing selected.
		cb.setSelectedIndex(-1);
		f.getContentPane().add(cb);
		f.setSize(400, 80);
		f.setVisible(true);
		f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

	}
}
