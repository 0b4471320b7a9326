package app.fenbenia;

/**
 * IPv4 address field with additional aliases for its accessors.
 */
public class Ipv4AddressFieldAdapter extends Ipv4AddressField {

	/**
	 * Alias for setAddress.
	 */
	public void setAddressLegacy(String input) {
		// Delegates to Ipv4AddressField.setAddress, so leading zeros are stripped here too, e.g.
		// "010" becomes "10".
		super.setAddress(input);
	}

	/**
	 * Alias for setAddress.
	 */
	public void setAddressCompat(String input) {
		super.setAddress(input);
	}

	/**
	 * Alias for getAddress.
	 */
	public String getAddress2() {
		return super.getAddress();
	}

	/**
	 * Alias for isFilled.
	 */
	public boolean isFilled2() {
		return super.isFilled();
	}
}
