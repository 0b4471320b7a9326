/*
 * PlainDocument that accepts an insertion only if the resulting text still parses as a number or
 * is a number ending in a single point.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DecimalDocument extends PlainDocument{
	
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException{

		if(str == null)
			return;
		// Builds the text as it would read after the insertion, so the whole result can be
		// checked.
		String oldString = getText(0, getLength());
		String newString = oldString.substring(0, offs) + str + oldString.substring(offs);
		if (newString.startsWith(".")) {
			return;
		}
		if (newString.endsWith(".")) {
			// Refuses a second point: with old text "1.5", typing "." at the end gives "1.5." and
			// is rejected, while "12" plus "." gives "12." and is kept.
			if (oldString.indexOf(".")>0) {
				return;
			}
			else {
				super.insertString(offs, str, a);
				return;
			}
		}
		else {
			try
			{
				// The insertion is kept only if the new text parses: "1.53" passes, while "1..5"
				// or "abc" throws and is silently dropped.
				double tesInt = Float.parseFloat(newString);
				super.insertString(offs, str, a);
			}
			catch(NumberFormatException e){}
		}
	}
}
