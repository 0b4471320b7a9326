/*
 * Wraps a LoadBalanceInfo in a ClusterInfoMessage of type "loadbalancing", writing the base
 * message fields and then the info.
 */
package protocol;

import java.io.DataInput;
import java.io.DataOutput;

import app.message.ClusterInfoMessage;

/**
 * Carries one node's LoadBalanceInfo in the "loadbalancing" category.
 */
public class ClusterEnvelope extends ClusterInfoMessage {
	private LoadBalanceInfo info;

	public ClusterEnvelope() {
		// The no-argument form gives readFrom an empty info to fill.
		this(new LoadBalanceInfo());
	}

	public ClusterEnvelope(LoadBalanceInfo info) {
		this.messageType = "loadbalancing";
		this.info = info;
	}

	public LoadBalanceInfo getInfo() {
		return info;
	}

	@Override
	public void writeTo(DataOutput out) throws Exception {
		super.writeTo(out);
		info.writeTo(out);
	}

	@Override
	public void readFrom(DataInput in) throws Exception {
		// Reads in the order writeTo writes: base fields first, then the info.
		super.readFrom(in);
		info.readFrom(in);
	}
}
