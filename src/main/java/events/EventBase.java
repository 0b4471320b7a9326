/*
 * Carries the five values of a status event. Subclasses fill the protected fields and listeners
 * read them through the getters.
 */
package events;

/**
 * An event handed to every StatusListener by com.elviro.vpn.common.EventDispatcher. The category
 * tells the kind (1 = VPN event, see EventMessage; 2 = USB key event, see
 * app.dradevio.UsbKeyEvent), the code its subtype, the index its status (-1 = failed), the message
 * a text detail and data any object the poster attaches.
 */
public abstract class EventBase {
	protected int category;
	protected int code;
	protected int index;
	protected String message;
	protected Object data;

	public int getType() {
		return category;
	}

	public int getSubtype() {
		return code;
	}

	public int getStatus() {
		return index;
	}

	public String getDetail() {
		return message;
	}

	public Object getData() {
		return data;
	}

	/**
	 * data is left out of the text, so the log shows only the four plain values.
	 */
	public String toString() {
		return "event type=" + category + " subtype=" + code + " status=" + index
				+ " detail=" + message;
	}
}
