/*
 * Completes an editable combo box as the user types. On each printable key release, the editor
 * text up to the caret becomes a case-insensitive prefix, the list is reordered so that matches
 * come first, and the popup is shown. The constructor attaches the listener to the editor's text
 * field and to the box's item events, so the box must already use a JTextField editor. Each
 * successful match replaces the box's model, and later filtering runs over that replaced model.
 */
package com.elviro.common.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;

class ComboBoxAutoCompleter implements KeyListener, ItemListener {

	private JComboBox comboBox = null;

	private JTextField textField = null;

	private ComboBoxModel model = null;

	/**
     * Auto completer of combo box listens as a invisible editor and finds suggestion
     * from text field and finally displays in the drop list of compBox
     * @param comboBox the editable combo box to complete
     */
    public ComboBoxAutoCompleter(JComboBox comboBox) {
        this.comboBox = comboBox;
        this.textField = (JTextField)comboBox.getEditor().getEditorComponent();
        textField.addKeyListener(this);
        this.model = comboBox.getModel();
        this.comboBox.addItemListener(this);
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        char ch = e.getKeyChar();
        // Control characters, undefined characters and Delete are ignored, so arrow keys,
        // Backspace and Enter never trigger completion.
        if (ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch) || ch == KeyEvent.VK_DELETE)
            return;
        int caretPosition = textField.getCaretPosition();
        String str = textField.getText();
        if (str.length() == 0) return;
        autoComplete(str, caretPosition);
    }

    /**
     * This method is called to assist the user with auto completing
     * @param strf the string for auto completing
     * @param castPos the caret position
     */
    protected void autoComplete(String strf, int castPos) {
        // Only the text before the caret counts as the prefix. When no item matches, the model and
        // the text are left as they are.
        String str = strf.substring(0, castPos);
        Object[] entries = filterItems(str);
        if ( entries.length != 0 && comboBox != null ) {
	        model = new DefaultComboBoxModel(entries);
	        comboBox.setModel(model);
        }
        String strm = "";
        if (entries.length > 0) {
            strm = entries[0].toString();
            if (castPos > textField.getText().length()) return;
            textField.setCaretPosition(castPos);
            // Cuts the trimmed text back to the caret position, so any characters after the caret
            // are removed.
            textField.setText(textField.getText().trim().substring(0, castPos));
            try {
                if ( comboBox != null ) comboBox.showPopup();
            } catch (Exception e) {
	          	e.printStackTrace();
            }
        }
    }

    /**
     * Finds the items that start with the given prefix, ignoring case
     * @param str the desired prefix to be searched
     * @return the matched items followed by the other items, or an empty array if nothing matched
     */
    protected Object[] filterItems( String str ) {
    	List filtered = new Vector(); // the element which the str matched
        List rest = new Vector(); // the elements exclude the matched
        for ( int i = 0; i < model.getSize(); i++ ) {
            Object entry = model.getElementAt(i);
            // Null entries never match and are kept among the rest.
            if ( entry != null && entry.toString().toLowerCase().startsWith(str.toLowerCase())) {
                filtered.add(model.getElementAt(i));
            } else {
                rest.add(model.getElementAt(i));
            }
        }
        if ( filtered.size() == 0 ) return(filtered.toArray()); // no element matched, return an empty array

        // Example: items "Apple", "banana", "Avocado" with prefix "a" give "Apple", "Avocado",
        // "banana". Every item is kept, and the matches come first in their original order.
        for ( int i = 0; i < rest.size(); i++ ) { // append the rest elements after the matched ones
            filtered.add(rest.get(i));
        }
        if ( filtered.isEmpty() ) {
            filtered.add(str);
        }
        return(filtered.toArray());
    }

    public void itemStateChanged(ItemEvent e) {
        if(e.getStateChange() == ItemEvent.SELECTED) {
            // On a selection, the current caret position is applied again with moveCaretPosition.
            // A position of -1 is skipped, and an out-of-range position only prints a stack trace.
            int caretPos = textField.getCaretPosition();
            if (caretPos != -1) {
                try {
                	textField.moveCaretPosition(caretPos);
                } catch (IllegalArgumentException iae) {
                	iae.printStackTrace();
                }
            }
        }
    }
}
