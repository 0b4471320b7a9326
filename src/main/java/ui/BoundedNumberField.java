package ui;

import javax.swing.JTextField;

import com.elviro.common.ui.LongRangeDocument;

/**
 * A text field that takes only whole numbers up to max (negative ones when allowNegative).
 */
public class BoundedNumberField extends JTextField {

	public BoundedNumberField(boolean allowNegative, long max) {
		// The document holds the limits; the field starts with no text and 0 columns, so the
		// layout sets its width.
		super(new LongRangeDocument(allowNegative, max), null, 0);
	}
}
