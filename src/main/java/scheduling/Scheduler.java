/*
 * Serves as the base for periodic tasks. A frequent caller runs them, and each subclass gates its
 * work on isIntervalElapsed, which compares the time since lastRunTime with an interval of one
 * minute by default.
 */
package scheduling;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

/**
 * A periodic task of the VPN. connector.ServerConnector calls run() about once a second; the task
 * decides with isIntervalElapsed whether its own interval has passed.
 */
public abstract class Scheduler implements Runnable {
	protected static Logger LOG = LogConfig.getLogger(Scheduler.class);

	/**
	 * The time of the last run in milliseconds; 0 makes the next check succeed at once.
	 */
	protected long lastRunTime = System.currentTimeMillis();

	private long intervalMillis = 60000;

	public void setIntervalSeconds(int seconds) {
		// Multiplying by 1000L keeps the product a long, so large second counts don't overflow
		// int.
		intervalMillis = seconds * 1000L;
	}

	/**
	 * True once the interval has passed since the last run; the run time is then moved to now.
	 */
	public synchronized boolean isIntervalElapsed() {
		long now = System.currentTimeMillis();
		// Example: with 60 s and calls once a second, true comes about every 60th call, the first
		// one interval after construction. synchronized keeps two threads from both getting true
		// for one interval.
		if (now - lastRunTime >= intervalMillis) {
			lastRunTime = now;
			return true;
		}
		return false;
	}
}
