/*
 * Carries the category and action of a cluster message and streams them as two UTF strings,
 * category first. readFrom must read exactly what writeTo wrote, in the same order. A subclass
 * that adds fields therefore has to keep both methods in step.
 */
package app.message;

import java.io.DataInput;
import java.io.DataOutput;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.util.Streamable;

import app.logging.LogConfig;

/**
 * The head of every cluster message: its category (messageType, "info" unless a subclass sets
 * another) and its action. Subclasses write their fields after these two, so any message also
 * reads as a ClusterInfoMessage. The source is the member that sent it, set by the receiver.
 */
public class ClusterInfoMessage implements Streamable {
	protected static Logger logger = LogConfig.getLogger(ClusterInfoMessage.class);

	protected String messageType = "info";
	protected String action = "status";
	/**
	 * Never streamed; it stays null until the receiving side calls setSource.
	 */
	protected Address extraData = null;

	public String getCategory() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Address getSource() {
		return extraData;
	}

	public void setSource(Address source) {
		this.extraData = source;
	}

	public void writeTo(DataOutput out) throws Exception {
		out.writeUTF(messageType);
		out.writeUTF(action);
	}

	public void readFrom(DataInput in) throws Exception {
		messageType = in.readUTF();
		action = in.readUTF();
	}
}
