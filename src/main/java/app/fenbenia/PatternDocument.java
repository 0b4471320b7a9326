package app.fenbenia;

import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document type that throws out input that does not match an expected pattern.
 * If the user inputs an invalid value, this component beeps unless the input is
 * a full stop (.).
 * 
 */
public class PatternDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;
	private Pattern pattern;
	private String lastValidText;

	public PatternDocument(Pattern pattern) {
		this.pattern = pattern;
	}

	public void insertString(int offset, String str, AttributeSet attrs)
			throws BadLocationException {
		String text = getText(0, getLength());
		// The pattern must match the whole resulting text, not just the inserted part.
		String newText = text.substring(0, offset) + str
				+ text.substring(offset, getLength());
		if (pattern.matcher(newText).matches() == false) {
			// Full stop is the IPv4 separator key, so it is refused without a beep.
			if (!str.equals("."))
				Toolkit.getDefaultToolkit().beep();

			if (lastValidText == null)
				lastValidText = "";
			// If a refused insert lands in an emptied document, as after setText removes the old
			// text, the last accepted text is put back.
			if ((text == null || text.equals(""))
					&& !lastValidText.equals("")) {
				super.insertString(0, lastValidText, attrs);
			}
		} else {
			super.insertString(offset, str, attrs);
			lastValidText = newText;
		}
	}

}
