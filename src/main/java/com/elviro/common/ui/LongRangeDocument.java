/*
 * Filters every insertion into a plain text document. insertString splices the new text into the
 * current content and passes the insert on only when the result parses as a long that fits the
 * public range and sign fields. Anything else is dropped without an error.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
* This class implements a document model that allows only
* long integers in a specified range to be entered.
* Set maxValue to Long.MAX_VALUE to allow no upper limit
* Set minValue to Long.MIN_VALUE to allow no lower limit
*/
public class LongRangeDocument extends PlainDocument {
	public boolean  allowNegative = false;
	public long     maxValue      = Long.MAX_VALUE;
    public long     minValue      = Long.MIN_VALUE;

    public LongRangeDocument() {
    	
    }
    
    public LongRangeDocument(boolean allowNegative, long min, long max) {
    	this.allowNegative = allowNegative;
    	this.minValue = min;
    	this.maxValue = max;
    }
    
    /**
     * Leaves minValue at Long.MIN_VALUE, so with negatives allowed only the upper bound applies.
     */
    public LongRangeDocument(boolean allowNegative, long  max) {
    	this.allowNegative = allowNegative;
    	this.maxValue = max;
    }
    
    @Override
    public void insertString(int offset, String str, AttributeSet a)
                        throws BadLocationException {

        if (str == null)
            return;

        String newValue;
        // we need to see if what we have is all good.  If so
        // we'll want to build the whole string.

        // get the text component's current content
        String currentContent = getText(0, getLength());
        
        // Now add the new text to it at the specified offset
        newValue = currentContent.substring(0, offset)
            + str
            + currentContent.substring(offset);

        // A lone minus sign cannot parse, but it is the first step of typing a negative number. It
        // is let through when negatives are allowed and dropped otherwise.
        if (newValue.equals("-")) {
        	if (allowNegative) {
        		super.insertString(offset, str, a);
        	} 
        	return;
        }
        
        try {
            // All our special stuff is above.  Now we just parse
            // what we have been given.
            long l = Long.parseLong(newValue);
            // Example: with maxValue 100 and the text "10", typing "5" at the end gives "105",
            // which is over the limit and is refused. With allowNegative false, "-3" is refused
            // even when minValue would allow it.
            if ((l > maxValue) || (l < minValue) || (!allowNegative && l < 0)) {
                // we have something wrong here.  Bad number
                return;
            } else {
                // The number is within the allowed range
                super.insertString(offset, str, a);
            }
        } catch (NumberFormatException exception) {
            // We don't call super.insertString() and return here; just
            // ignore the insert
        }
    }
}
