package remote.rdp;

import javax.swing.JPanel;

/**
 * Holds an address string only. No component is added to display it.
 */
public class AddressPanel extends JPanel {

	private String text = "";

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	public AddressPanel() {
		super();
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

}
