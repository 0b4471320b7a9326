/*
 * A singleton Scheduler task that watches the count of enabled peers and posts event 3 when the
 * count differs from the last one seen.
 */
package status;

import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.common.type.PeerInfo;

import scheduling.Scheduler;

/**
 * Server task: every 10 s it counts the enabled peers and, when the count has changed, posts the
 * peer-list event (3) so that the views showing the peers are redrawn.
 */
public class PeerStatusQuery extends Scheduler {
	private static PeerStatusQuery task = new PeerStatusQuery();

	/**
	 * Starts at -1 so the first elapsed run always posts the event, even when there are no peers.
	 */
	private int lastCount = -1;

	public static Scheduler collect() {
		return task;
	}

	private PeerStatusQuery() {
		setIntervalSeconds(10);
	}

	public void run() {
		// run may be called more often than the interval; calls before 10 s have passed do
		// nothing.
		if (!isIntervalElapsed()) {
			return;
		}
		int count = PeerInfo.getEnabledCount();
		if (count != lastCount) {
			lastCount = count;
			EventMessage.postEvent(3);
		}
	}
}
