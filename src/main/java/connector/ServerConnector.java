/*
 * Runs the registered Scheduler tasks in turn, once a second, on one daemon thread shared through
 * getInstance. addTask starts that thread lazily. stopSending lets the thread end by clearing the
 * ticker field it checks each round, and the next addTask starts a fresh thread. The task list is
 * copy-on-write, so tasks can be added or cleared while a round iterates over its own snapshot.
 */
package connector;

import app.logging.LogConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import scheduling.Scheduler;

/**
 * Runs the periodic tasks of the VPN (heartbeats, the peer monitor, DDNS) on one thread that
 * ticks once a second.
 */
public class ServerConnector {
	private static Logger logger = LogConfig.getLogger(ServerConnector.class);

	private static ServerConnector instance = new ServerConnector();

	private List<Scheduler> tasks = new CopyOnWriteArrayList<Scheduler>();

	private Thread ticker = null;

	public static ServerConnector getInstance() {
		return instance;
	}

	public void clearTasks() {
		tasks.clear();
	}

	/**
	 * Adds the task and starts the ticking thread if it is not running.
	 */
	public synchronized void addTask(Scheduler task) {
		tasks.add(task);
		if (ticker == null) {
			ticker = new Thread("VPN task ticker") {
				@Override
				public void run() {
					tick(this);
				}
			};
			ticker.setDaemon(true);
			ticker.start();
		}
	}

	private void tick(Thread self) {
		// The loop runs only while this thread is still the current ticker, so after stopSending,
		// or after a newer thread replaces it, the thread ends once its sleep is over. A task's
		// exception is logged and the rest of the round still runs.
		while (ticker == self) {
			for (Scheduler task : tasks) {
				try {
					task.run();
				} catch (Exception e) {
					logger.error(e, e);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Stops the ticking thread: no task runs until a task is added again.
	 */
	public synchronized void stopSending() {
		// No further round starts after this, but a round or sleep already under way finishes
		// first.
		ticker = null;
	}

	/**
	 * Drops the tasks, so the peer monitor no longer watches incoming heartbeats.
	 */
	public void stopReceiving() {
		// The ticker thread keeps running over an empty list until stopSending is called.
		tasks.clear();
	}
}
