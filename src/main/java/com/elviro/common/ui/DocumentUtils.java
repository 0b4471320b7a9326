/*
 * Builds text documents that refuse edits that would break a length or character rule. The first
 * three hand a regular expression to PatternDocument, whose matching decides what input is taken;
 * the byte-limited variant checks each insertion itself instead.
 */
package com.elviro.common.ui;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

import app.fenbenia.PatternDocument;

/**
 * Documents for text fields that refuse input their field does not take.
 */
public class DocumentUtils {

	/**
	 * Letters, digits and the characters of allowed, at most maxLength of them; spaces only when
	 * allowSpace.
	 */
	public static Document createFilteredDocument(int maxLength, String allowed, boolean allowSpace) {
		// Pattern.quote keeps characters such as ']' or '-' in allowed literal; with maxLength 8,
		// allowed "_" and allowSpace the pattern becomes [\p{Alnum}\Q_\E ]{0,8}.
		return new PatternDocument(Pattern.compile("[\\p{Alnum}" + Pattern.quote(allowed)
				+ (allowSpace ? " " : "") + "]{0," + maxLength + "}"));
	}

	/**
	 * Any text of at most maxLength characters without the characters of forbidden; spaces only
	 * when allowSpace.
	 */
	public static Document createLimitedDocument(int maxLength, String forbidden, boolean allowSpace) {
		// With allowSpace false, \s also shuts out tabs and line breaks, not only spaces.
		return new PatternDocument(Pattern.compile("[^" + Pattern.quote(forbidden)
				+ (allowSpace ? "" : "\\s") + "]{0," + maxLength + "}"));
	}

	/**
	 * Any text of at most maxLength characters.
	 */
	public static Document limitLength(int maxLength) {
		// DOTALL lets '.' match line breaks, so they count toward the limit like any character.
		return new PatternDocument(Pattern.compile(".{0," + maxLength + "}", Pattern.DOTALL));
	}

	/**
	 * A styled document (for a JTextPane) whose text stays within maxBytes bytes in charset.
	 */
	public static StyledDocument createLimitedDocument(final int maxBytes, final String charset) {
		return new DefaultStyledDocument() {
			public void insertString(int offset, String str, AttributeSet a)
					throws BadLocationException {
				try {
					// The whole text plus the new string is measured, so the limit holds after the
					// insert; a string that doesn't fit is dropped whole, not cut to fit.
					if (str == null || (getText(0, getLength()) + str).getBytes(charset).length > maxBytes) {
						return;
					}
				} catch (UnsupportedEncodingException e) {
					// An unknown charset name shows up on the first insert, not when the document
					// is made.
					throw new IllegalArgumentException(charset);
				}
				super.insertString(offset, str, a);
			}
		};
	}
}
