package app.fenbenia;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.regex.Pattern;

import javax.swing.JTextField;

/**
 * Input component for IPv4 addresses.
 * 
 */
@SuppressWarnings("serial")
public class Ipv4AddressField extends SegmentedAddressField {

	private static final long serialVersionUID = 1L;
	private static final char SEPARATOR = '.';
	private static final int SEGMENT_COUNT = 4;
	private static final Pattern SEGMENT_PATTERN = Pattern
			.compile("[*]|2[0-4][0-9]|25[0-5]|[01]?[0-9]?[0-9]");
	private static final int SEGMENT_LENGTH = 3;
	private static final Dimension PREFERRED_SIZE = new Dimension(150, 20);

	// constructors
	/**
	 * Creates an empty, editable IPv4 field.
	 */
	public Ipv4AddressField() {
		this(null);
	}

	/**
	 * Creates an Ipv4Field showing the given address.
	 * 
	 * @param address -
	 *            if null, the field is left empty.
	 */
	public Ipv4AddressField(String address) {
		this(address, true);
	}

	/**
	 * Creates an Ipv4Field showing the given address, but editable can be set
	 * to false.
	 * 
	 * @param address -
	 *            if null, the field is left empty.
	 * @param isEditable -
	 *            if false, prevents the data being modified by the user.
	 */
	public Ipv4AddressField(String address, boolean isEditable) {
		super(SEPARATOR, SEGMENT_COUNT, SEGMENT_PATTERN, SEGMENT_LENGTH);
		setPreferredSize(PREFERRED_SIZE);
		setAddress(address);
		setEditable2(isEditable);
		// Needs the segments built by the super constructor; the initial address is normalized
		// once more here.
		attachFocusNormalizer();
	}

	public void setAddress(String address) {
		super.setAddress(address);
		if (segments != null) {
			for (int i = 0; i < segments.length; i++) {
				normalizeSegment(segments[i]);
			}
		}
	}

	/**
	 * Strips leading zeros from every segment now and again whenever a
	 * segment loses the focus.
	 */
	private void attachFocusNormalizer() {

		FocusAdapter adapter = new FocusAdapter() {
			public void focusLost(FocusEvent f) {
				JTextField seg = (JTextField) f.getComponent();
				normalizeSegment(seg);
			}
		};
		if (segments != null) {
			for (int i = 0; i < segments.length; i++) {
				normalizeSegment(segments[i]);
				segments[i].addFocusListener(adapter);
			}
		}
	}

	private void normalizeSegment(JTextField seg) {
		String text = seg.getText();
		// Only text starting with '0' is touched, so "*" never reaches Integer.valueOf. "000"
		// becomes "0".
		if (text != null && text.length() > 0 && text.charAt(0) == '0') {
			seg.setText(String.valueOf(Integer.valueOf(text)));
		}
	}

}
