/*
 * A FIFO Queue over Vector: push appends at the tail and pop removes index 0, each under the
 * instance lock so the check and the removal happen atomically.
 */
package util.worker;

import java.util.Vector;

/**
 * 基于Vector的队列.
 */
public class VectorQueue extends Vector implements Queue
{
	
	/**
	 * 单例模式.
	 */
	public static VectorQueue getInstance() {
		// The holder class is initialised on the first call, giving one lazily created shared
		// queue; the public constructor still allows other instances.
		return Holder.INSTANCE;
	}
	
	private static class Holder
	{
		public static final VectorQueue INSTANCE = new VectorQueue();
		
		private Holder()
		{}
	}
	
    public VectorQueue()
    {
        super();
    }
    
    public synchronized boolean isEmpty()
    {
    	return super.isEmpty();
    }

    public synchronized void clear()
    {       
        super.removeAllElements();
    }

    public synchronized void push(Object obj) throws Exception
    {
        super.addElement(obj);
    }

    public synchronized Object pop() throws Exception
    {
        if (isEmpty())
        {
            throw new QueueEmptyException();
        }

        // Removing index 0 shifts every remaining element down, so pop costs time proportional to
        // size.
        Object obj = super.elementAt(0);
        super.removeElementAt(0);
        return obj;
    }

    /**
     * get first element
     */
    public synchronized Object peek()
    {
        if (isEmpty())
        {
            throw new QueueEmptyException();
        }

        return super.elementAt(0);
    }
    
    public int indexOf(Object obj)
    {
        return super.indexOf(obj);
    }
    
    public int size()
    {
        return super.size();
    }   
    
}
