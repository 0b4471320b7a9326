package app.fenbenia;

import app.logging.LogConfig;

import java.awt.Dimension;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Input component for IPv6 addresses.
 * 
 */
@SuppressWarnings("serial")
public class Ipv6AddressField extends SegmentedAddressField {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogConfig
			.getLogger(Ipv6AddressField.class);
	private static final char SEPARATOR = ':';
	private static final int SEGMENT_COUNT = 8;
	private static final Pattern SEGMENT_PATTERN = Pattern
			.compile("[*]|[0-9a-fA-F]{1,4}");
	private static final int SEGMENT_LENGTH = 4;
	private static final Dimension PREFERRED_SIZE = new Dimension(300, 20);

	// constructors
	/**
	 * Creates an empty, editable IPv6 field.
	 */
	public Ipv6AddressField() {
		this(null);
	}

	/**
	 * Creates an Ipv6Field showing the given address.
	 * 
	 * @param address -
	 *            if null, the field is left empty.
	 */
	public Ipv6AddressField(String address) {
		this(address, true);
	}

	/**
	 * Creates an Ipv6Field showing the given address, but editable can be set
	 * to false.
	 * 
	 * @param address -
	 *            if null, the field is left empty.
	 * @param isEditable -
	 *            if false, prevents the data being modified by the user.
	 */
	public Ipv6AddressField(String address, boolean isEditable) {
		super(SEPARATOR, SEGMENT_COUNT, SEGMENT_PATTERN, SEGMENT_LENGTH);
		setPreferredSize(PREFERRED_SIZE);
		setAddress(address);
		setEditable2(isEditable);
	}

	/**
	 * Override parents implementation for ::
	 */
	public void setAddress(String address) {
		// "::" stands for a run of zero groups and is expanded to explicit zeros before the parent
		// splits on ':'.
		String doubleColon = SEPARATOR + "" + SEPARATOR;
		if (address != null && address.contains(doubleColon)) {
			String zero = "0";
			String leadingDouble = address;
			// A leading or trailing "::" gets a "0" so both sides have a group: "::1" becomes
			// "0::1".
			if (leadingDouble.startsWith(doubleColon))
				leadingDouble = zero + leadingDouble;
			if (leadingDouble.endsWith(doubleColon))
				leadingDouble += zero;
			StringBuffer zeroFill = new StringBuffer(Character
					.toString(SEPARATOR));
			// One "0" per missing group. "fe80::1" splits into 3 parts, counting the empty one, so
			// 6 zeros give "fe80:0:0:0:0:0:0:1".
			for (int i = 0; i < SEGMENT_COUNT
					- leadingDouble.split(BACKSLASH
							+ Character.toString(SEPARATOR)).length + 1; i++) {
				zeroFill.append(zero + SEPARATOR);
			}
			String threeColon = leadingDouble.replaceAll(doubleColon, zeroFill
					.toString());
			String[] splits = threeColon.split(BACKSLASH
					+ Character.toString(separator));
			// ":::" or a result other than 8 groups, such as from two "::", is logged and leaves
			// the segments unchanged.
			if (address.contains(SEPARATOR + "" + separator + separator)
					|| splits.length != SEGMENT_COUNT) {
				LOG.error("Invalid Address:[" + address + "]");
				return;
			} else
				address = threeColon;
		}
		super.setAddress(address);
	}

}
