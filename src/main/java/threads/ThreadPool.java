/*
 * An executor that never queues: each task goes straight to an idle thread or a new one, and
 * threads are named after the pool.
 */
package threads;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool that runs each task on an idle thread or a new one, so long-running loops and short
 * tasks can share it. Threads are named after the pool and end after a minute idle.
 */
public class ThreadPool extends ThreadPoolExecutor {

	public ThreadPool(final String name) {
		// With zero core threads and a SynchronousQueue, a submit with no idle thread starts a new
		// thread, so no task waits behind a long-running one. Idle threads end after 60 s.
		super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable task) {
				// Threads are numbered from 1, as in "name-1" and "name-2".
				return new Thread(task, name + "-" + count.incrementAndGet());
			}
		});
	}
}
