/*
 * Provides a coarse clock: a background thread refreshes a volatile timestamp once per interval,
 * so readers get the wall-clock time as of the last tick, up to about one interval old, without
 * calling System.currentTimeMillis themselves.
 */
package app.clock;

public class TimeTicker {
	private long intervalMillis = 0;
	private volatile long cachedTime = 0;
	private boolean running = true;

	private static TimeTicker instance;

	/**
	 * Lazily creates the shared ticker with a 1000 ms interval on first call.
	 */
	public static long getCachedTime() {
		if (instance == null) {
			instance = new TimeTicker(1000);
		}
		return instance.getTime();
	}

	private TimeTicker(long intervalMillis) {
		this.intervalMillis = intervalMillis;
		this.cachedTime = System.currentTimeMillis();
		startTicker();
	}

	private void startTicker() {
		new Thread() {
			@Override
			public void run() {
				while (running) {
					try {
						Thread.sleep(intervalMillis);
					} catch (InterruptedException e) {
					}
					cachedTime = System.currentTimeMillis();
				}
			}
		}.start();
	}

	public long getTime() {
		return cachedTime;
	}

	/**
	 * Prints the cached time once a second.
	 */
	public static void main(String[] args) {
		TimeTicker t = new TimeTicker(1000);

		while (true) {
			try {
				System.out.println(t.getTime());
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
