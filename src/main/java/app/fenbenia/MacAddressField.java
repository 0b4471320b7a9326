package app.fenbenia;

import java.awt.Dimension;
import java.util.regex.Pattern;

/**
 * Input component for MAC (ethernet) addresses specified in six groups of two
 * hexadecimal digits, separated by hyphens - the normal convention (example
 * 10-00-1F-1C-96-D7). Uses String as the underlying data type. Supports a
 * editable=false property (like JTextfield) to enable it to be used as an
 * alternative to JLabel for display of MAC address information, for example
 * in a table.
 */
@SuppressWarnings("serial")
public class MacAddressField extends SegmentedAddressField {

	private static final long serialVersionUID = 1L;
	private static final char SEPARATOR = '-';
	private static final int SEGMENT_COUNT = 6;
	/**
	 * Each segment is "*" or one or two hex digits in either case. PatternDocument matches the
	 * whole segment text, so a third digit is refused.
	 */
	private static final Pattern SEGMENT_PATTERN = Pattern
			.compile("[*]|[0-9a-fA-F]{1,2}");
	/**
	 * When a segment holds two characters with the caret at its end, focus moves on to the next
	 * segment.
	 */
	private static final int SEGMENT_LENGTH = 2;
	private static final Dimension PREFERRED_SIZE = new Dimension(150, 20);

	// constructors
	/**
	 * Creates an empty, editable MAC address field.
	 */
	public MacAddressField() {
		this(null);
	}

	/**
	 * Creates a MacAddressField showing the given address in
	 * "xx-xx-xx-xx-xx-xx" form.
	 * 
	 * @param address -
	 *            if null, the field is left empty.
	 */
	public MacAddressField(String address) {
		this(address, true);
	}

	/**
	 * Creates a MacAddressField showing the given address, but editable can be
	 * set to false.
	 * 
	 * @param address -
	 *            if null, the field is left empty.
	 * @param isEditable -
	 *            if false, prevents the data being modified by the user.
	 */
	public MacAddressField(String address, boolean isEditable) {
		// The parent builds the segments, which setAddress then fills.
		super(SEPARATOR, SEGMENT_COUNT, SEGMENT_PATTERN, SEGMENT_LENGTH);
		setPreferredSize(PREFERRED_SIZE);
		setAddress(address);
		setEditable2(isEditable);
	}

}
