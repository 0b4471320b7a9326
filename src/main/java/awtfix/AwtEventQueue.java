/*
 * An EventQueue subclass that takes effect only once it is pushed onto the system event queue.
 */
package awtfix;

import app.logging.LogConfig;

import java.awt.AWTEvent;
import java.awt.EventQueue;

import org.apache.log4j.Logger;

/**
 * The program's event queue: an exception thrown while an event is dispatched is logged, and the
 * event thread goes on with the next event.
 */
public class AwtEventQueue extends EventQueue {
	private static Logger logger = LogConfig.getLogger(AwtEventQueue.class);

	@Override
	protected void dispatchEvent(AWTEvent event) {
		try {
			super.dispatchEvent(event);
		} catch (Throwable e) {
			logger.error(e, e);
		}
	}
}
