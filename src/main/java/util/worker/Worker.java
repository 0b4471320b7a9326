/*
 * Runs up to four independent polling loops on background threads around two queues. The dispatch
 * loop pops from input and calls dispatch, and the consumer loop pops from output and calls
 * consume. The source and reader loops call produce and read repeatedly and discard what they
 * return, so subclasses must enqueue results through the push methods themselves. Each start
 * method creates its thread on demand, and each stop method clears a flag and drops the thread so
 * that a later start makes a new one.
 */
package util.worker;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public abstract class Worker {
	protected Queue input;
	protected Queue output;

	protected Logger log = null;

	private ReaderThread readerThread;
	private SourceThread sourceThread;
	private ConsumerThread consumerThread;
	private DispatchThread dispatchThread;

	public Worker(Queue input, Queue output) {
		log = LogConfig.getLogger(Worker.class);
		this.input = input;
		this.output = output;
	}

	public void pushInput(Object obj) throws Exception {
		input.push(obj);
	}

	public Object popInput() throws Exception {
		return input.pop();
	}

	public void pushOutput(Object obj) throws Exception {
		output.push(obj);
	}

	public Object popOutput() throws Exception {
		return output.pop();
	}

	public void startDispatcher() {
		if (dispatchThread == null) {
			dispatchThread = new DispatchThread();
		}

		// A stopped thread is never reused because stop nulls the reference, and a Thread object
		// cannot be started twice.
		if (!dispatchThread.isAlive()) {
			dispatchThread.start();
		}
	}

	public void stopDispatcher() {
		if (dispatchThread != null) {
			// The loop ends only after its current iteration, so a dispatch already under way
			// finishes.
			dispatchThread.stopDispatching();
			dispatchThread = null;
		}
	}

	public void startConsumer() {
		if (consumerThread == null) {
			consumerThread = new ConsumerThread();
		}

		if (!consumerThread.isAlive()) {
			consumerThread.start();
		}
	}

	public void stopConsumer() {
		if (consumerThread != null) {
			consumerThread.stopConsuming();
			consumerThread = null;
		}
	}

	public void startSource() {
		if (sourceThread == null) {
			sourceThread = new SourceThread();
		}

		if (!sourceThread.isAlive()) {
			sourceThread.start();
		}
	}

	public void stopSource() {
		if (sourceThread != null) {
			sourceThread.stopProducing();
			sourceThread = null;
		}
	}

	public void startReader() {
		if (readerThread == null) {
			readerThread = new ReaderThread();
		}

		if (!readerThread.isAlive()) {
			readerThread.start();
		}
	}

	public void stopReader() {
		if (readerThread != null) {
			readerThread.stopReading();
			readerThread = null;
		}
	}

	public Queue getOutput() {
		return output;
	}

	public Queue getInput() {
		return input;
	}

	public void setOutput(Queue output) {
		this.output = output;
	}

	public void setInput(Queue input) {
		this.input = input;
	}

	public abstract void dispatch(Object obj);

	public abstract Object produce();// 产生

	public abstract void consume(Object obj);// 消耗

	public abstract Object read();

	/**
	 * 读出数据线程
	 */
	class ReaderThread extends Thread {
		/**
		 * Volatile so that a stop call made from another thread is seen by the loop.
		 */
		private volatile boolean running = false;

		public ReaderThread() {
			running = true;
		}

		public void stopReading() {
			running = false;
		}

		public void run() {
			// There is no sleep or wait here: read is called back to back, so any pacing depends
			// on read itself.
			while (running) {
				try {
					try {
						read();
					} catch (Exception e) {
						log.error("call error!!!", e);
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}

	/**
	 * 产生数据线程
	 */
	class SourceThread extends Thread {
		private volatile boolean running = false;

		public SourceThread() {
			running = true;
		}

		public void stopProducing() {
			running = false;
		}

		public void run() {
			while (running) {
				try {
					try {
						produce();
					} catch (Exception e) {
						log.error("call error!!!", e);
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}

	/**
	 * 消耗线程
	 */
	class ConsumerThread extends Thread {
		private volatile boolean running = false;

		public ConsumerThread() {
			running = true;
		}

		public void stopConsuming() {
			running = false;
		}

		public void run() {
			while (running) {
				try {
					if (output.isEmpty()) {
						// An empty output queue is polled every 500 ms.
						Thread.sleep(500);
						continue;
					}

					try {
						// If another thread takes the last element after the isEmpty check, pop
						// throws QueueEmptyException, which the inner catch logs before the loop
						// carries on.
						Object obj = output.pop();
						consume(obj);
					} catch (Exception e) {
						log.error("call error!!!", e);
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}

	/**
	 * 调度线程
	 */
	class DispatchThread extends Thread {
		private volatile boolean running = false;

		public DispatchThread() {
			running = true;
		}

		public void stopDispatching() {
			running = false;
		}

		public void run() {
			while (running) {
				try {
					if (input.isEmpty()) {
						Thread.sleep(500);

						continue;
					}

					try {
						Object obj = input.pop();
						dispatch(obj);
					} catch (Exception e) {
						log.error("call error!!!", e);
					}
				} catch (Exception e) {
					// Reached when the sleep is interrupted; the loop keeps running unless it has
					// been stopped.
					log.error("", e);
				}
			}
		}
	}
}
