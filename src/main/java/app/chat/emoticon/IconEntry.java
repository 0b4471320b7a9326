/*
 * Holds one icon placement for an IconTextPane and orders entries by position, so a sorted list
 * runs front to back.
 */
package app.chat.emoticon;

/**
 * An icon placed in an IconTextPane: its position in the text, its type (1: the data are image
 * bytes; otherwise a key of the icon cache) and its data. Entries are ordered by position.
 */
public class IconEntry implements Comparable<IconEntry> {

	private int position;
	private int type;
	private Object data;

	public IconEntry(int position, int type, Object data) {
		this.position = position;
		this.type = type;
		this.data = data;
	}

	public int getPosition() {
		return position;
	}

	public int getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	public int compareTo(IconEntry other) {
		// Compares rather than subtracts, so there is no int overflow; equal positions rank as
		// equal.
		return position < other.position ? -1 : position == other.position ? 0 : 1;
	}
}
