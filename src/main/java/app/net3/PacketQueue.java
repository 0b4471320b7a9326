/*
 * A bounded queue over a LinkedList guarded by a private lock object: offer inserts at the head by
 * default and poll removes from the tail, giving first-in first-out order, while INSERT_AT_TAIL
 * makes the newest item come out first. Waiting and waking use the queue's own monitor rather than
 * the lock, so a thread blocked in take only wakes through addAndNotify, wakeOne, wakeAll or an
 * interrupt; plain offer wakes no one.
 */
package app.net3;

import java.util.Iterator;
import java.util.LinkedList;

import app.logging.LogConfig;
import org.apache.log4j.Logger;

public class PacketQueue<E> {
	private static Logger log = LogConfig.getLogger(PacketQueue.class);
	
	private LinkedList<E> items = new LinkedList<E>();
	/**
	 * The check in offer uses >, so with capacity 1000 an offer at size 1000 still succeeds and
	 * only the offer at size 1001 is refused.
	 */
	private int capacity = 1000; // of queue
	private String name = "unknown queue";
	
	public static final int INSERT_AT_HEAD = 0;
	public static final int INSERT_AT_TAIL = 1;

	private int insertMode = INSERT_AT_HEAD;
	/**
	 * Static, so one counter is shared by every queue: the size line is logged on each eleventh
	 * debug-enabled offer across all queues.
	 */
	private static int debugCounter = 0;
	/**
	 * When true, a full queue discards the item poll would return next instead of refusing the new
	 * one.
	 */
	private boolean blocking = false;

	private Object lock = new Object();

	public PacketQueue() {
	}

	public PacketQueue(int capacity) {
		super();
		this.capacity = capacity;
	}

	public PacketQueue(int capacity, String name) {
		super();
		this.capacity = capacity;
		this.name = name;
	}

	public int getCapacity() {
		return capacity;
	}

	public String toString() {
		return name;
	}

	public void clear() {
		synchronized (lock) {
			items.clear();
		}
	}

	/** add packet into queue */
	public int offer(E packet) {
		int rv = 0;
		try {
			if (log.isDebugEnabled()) {
				debugCounter++;
				if (debugCounter > 10) {
					log.debug(this + ": queue size:" + items.size());
					debugCounter = 0;
				}
			}
			synchronized (lock) {
				if (items.size() > capacity) {
					if (!blocking) {
						log.error(this + ": the queue is too big.the size:" +
								items.size() + "   the max size:" + capacity);
						rv = -1;
						return rv;
					} else {
						// poll takes the same lock again, which Java allows for the thread already
						// holding it.
						poll();
					}
				}
				if (insertMode == INSERT_AT_HEAD) {
					items.addFirst(packet);
				} else {
					items.addLast(packet);
				}
			}
		} catch (Exception e) {
			log.error("Failed to add message into PacketQueue:" + e, e);
			// Any failure reports -1 just like a full queue; callers cannot tell the two apart.
			rv = -1;
		}
		return rv;
	}

	public int getInsertMode() {
		return insertMode;
	}

	public void setInsertMode(int insertMode) {
		this.insertMode = insertMode;
	}

	public void addAndNotify(E packet) {
		offer(packet);
		wakeAll();
	}

	/** read packet from the tail of the queue */
	public E poll() {
		E item = null;
		try {
			synchronized (lock) {
				if (!items.isEmpty()) {
					item = items.removeLast();
					if (item == null) {
						log.error("something error in queue,because the packet is null");
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to read message from PacketQueue->" + e, e);
		}
		return item;
	}

	/** wait until an item is added */
	public E take() {
		E item = poll();
		if (item == null) {
			waitForItem();
			// After each wait poll is tried again, recursing until an item is obtained.
			item = take();
		}
		return item;
	}

	public synchronized void waitForItem() {
		try {
			// an item offered since the caller's empty poll is not waited for
			if (size() == 0)
				this.wait();
		} catch (Exception e) {
			log.warn(e, e);
		}
	}

	/**
	 * Waits up to millis whether or not items are present.
	 */
	public synchronized void waitFor(long millis) {
		try {
			this.wait(millis);
		} catch (Exception e) {
			log.warn(e, e);
		}
	}

	public synchronized void wakeOne() {
		try {
			this.notify();
		} catch (Exception e) {
			log.warn(e, e);
		}
	}

	public synchronized void wakeAll() {
		try {
			this.notifyAll();
		} catch (Exception e) {
			log.warn(e, e);
		}
	}

	public int size() {
		synchronized (lock) {
			return items.size();
		}
	}

	public boolean getBlocking() {
		return blocking;
	}

	public void setBlocking(boolean flag) {
		blocking = flag;
	}

	public Iterator iterator() {
		synchronized (lock) {
			// Iterates a copy, so later offers and polls do not affect it.
			return new LinkedList<E>(items).iterator();
		}
	}

	public <T> T[] toArray(T[] array) {
		synchronized (lock) {
			return items.toArray(array);
		}
	}
}
