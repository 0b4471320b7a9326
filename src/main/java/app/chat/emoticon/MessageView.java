/*
 * Wraps a non-editable IconTextPane in a scroll pane and adds lines at the end of its document.
 * Plain lines go through insertEncodedIcons so markers become emoticons; coloured lines are
 * inserted directly with a foreground style. After each line, scrollToEnd moves the caret to the
 * end when autoScroll is on, which is the default.
 */
package app.chat.emoticon;

import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.StyleSheet;

/**
 * The history of a chat: a read-only IconTextPane in a scroll pane, one line per appended text.
 * A text is shown with its "#@~code~@#" markers as emoticons (IconTextPane.insertEncodedIcons);
 * a coloured text, a notice, is shown as it is.
 */
public class MessageView extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private IconTextPane textPane = new IconTextPane();
	private boolean autoScroll = true;

	public MessageView() {
		// puts the emoticons' codes in the icon cache that insertEncodedIcons reads
		EmoticonIcons.getIcons();
		textPane.setEditable(false);
		setViewportView(textPane);
	}

	/**
	 * @param autoScroll whether the view moves to each appended text
	 */
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	public void appendText(String text) {
		// A newline is added so that each call starts a new line.
		textPane.insertEncodedIcons(text + "\n");
		scrollToEnd();
	}

	/**
	 * @param color a colour name or "#rrggbb"
	 */
	public void appendText(String text, String color) {
		SimpleAttributeSet style = new SimpleAttributeSet();
		// StyleSheet.stringToColor turns the colour name or hex string into a Color for the
		// foreground attribute.
		StyleConstants.setForeground(style, new StyleSheet().stringToColor(color));
		Document doc = textPane.getDocument();
		try {
			doc.insertString(doc.getLength(), text + "\n", style);
		} catch (BadLocationException e) {
			// not at the end of the document
		}
		scrollToEnd();
	}

	private void scrollToEnd() {
		if (autoScroll) {
			// Placing the caret at the document length makes the text pane scroll that position
			// into view.
			textPane.setCaretPosition(textPane.getDocument().getLength());
		}
	}
}
