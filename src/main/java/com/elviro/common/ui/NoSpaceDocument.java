/*
 * PlainDocument that refuses any insertion containing a space or tab character.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NoSpaceDocument extends PlainDocument{
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException{

		if(str == null)
			return;
		
		if (str.equals(" ") || str.equals("\t")) {
			return;
		}
		// A pasted string such as "a b" is dropped whole rather than stripped; only space and tab
		// are checked, so newlines and other whitespace get through.
		if (str.indexOf(" ")>=0 || str.indexOf("\t")>=0) {
			return;
		}
		
		String oldString = getText(0, getLength());
		String newString = oldString.substring(0, offs) + str + oldString.substring(offs);
		if (newString.equals(" ") || newString.equals("\t")) {
			return;
		}
		else {
			super.insertString(offs, str, a);
				
		}
	}
}
