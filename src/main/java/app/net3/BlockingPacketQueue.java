/*
 * Thin wrapper around an unbounded LinkedBlockingQueue that turns failures into return values:
 * offer reports -1 and take returns null instead of throwing, and both log the cause. The capacity
 * and name are informational only and never limit how many elements are stored.
 */
package app.net3;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class BlockingPacketQueue<E> {

    private static Logger log = LogConfig.getLogger(BlockingPacketQueue.class);

    private LinkedBlockingQueue<E> queue = new LinkedBlockingQueue<E>();

    private int capacity = 1000;

    private String name = "unknown queue";

    public BlockingPacketQueue() {
    }

    /**
     * Sets the capacity reported by getCapacity(). The default capacity is
     * 1000; the underlying queue itself is unbounded.
     * 
     * @param capacity
     *            The capacity of the queue.
     */
    public BlockingPacketQueue(int capacity) {
        this.capacity = capacity;
    }

    public BlockingPacketQueue(int capacity, String name) {
        this.capacity = capacity;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCapacity() {
        return this.capacity;
    }

    @Override
    public String toString() {
        return name + "\n" + queue.toString() + "\n";
    }

    public void clear() {
        queue.clear();
    }

    public int offer(E packet) {
        // Add packet to PacketQueue
        try {
            // put never waits for space because the queue has no bound; it throws on a null
            // element or on interruption, which becomes the -1 result.
            queue.put(packet);
        } catch (Exception ex) {
            log.error("Failed to add message into PacketQueue:" + ex, ex);
            return -1;
        }
        return 0;
    }

    public E take() {
        try {
            // Blocks until an element arrives. Since LinkedBlockingQueue rejects null elements, a
            // null result from this method always means the wait failed.
            return queue.take();
        } catch (Exception ex) {
            log.error("Failed to read message from PacketQueue->" + ex, ex);
            return null;
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }

    public Iterator iterator() {
        // The iterator is weakly consistent over the live queue, so it can reflect offers and
        // takes made while it is in use.
        return queue.iterator();
    }

    public <T> T[] toArray(T[] data) {
        return queue.toArray(data);
    }

} // BlockingPacketQueue
