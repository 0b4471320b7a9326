/*
 * Runs a subclass's onTick at a fixed rate on a daemon Timer thread of its own, which start
 * creates once.
 */
package timer;

import app.logging.LogConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Calls onTick every delay seconds, the first time initialDelay seconds after start, on a timer
 * thread of its own. A tick that throws is logged and the next tick comes as planned.
 */
public abstract class TickTimer {
	private static Logger logger = LogConfig.getLogger(TickTimer.class);
	/**
	 * In seconds; set it before start, because it is read only then.
	 */
	protected int initialDelay = 0;
	private int delay = 1;
	private volatile boolean running = false;

	public abstract void onTick();

	public void setDelay(int seconds) {
		delay = seconds;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Synchronized with the flag, so a second start never creates a second timer; running is never
	 * cleared.
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		// A daemon timer does not keep the program alive. The delay must be at least 1 second,
		// because scheduleAtFixedRate rejects a period of 0 or less.
		new Timer(getClass().getSimpleName(), true).scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					onTick();
				} catch (RuntimeException e) {
					logger.error(e, e);
				}
			}
		}, initialDelay * 1000L, delay * 1000L);
	}
}
