/*
 * Runs a thread that repeats one pass until stopped. Each pass formats the current time with
 * CommonUtils.getTimeString(timeType) and compares that string with each registered time. On each
 * match it calls execute on every listener, then sleeps intervalMillis. Times and listeners live
 * in Vectors that callers can change while the thread runs. setStopped(true) takes effect only at
 * the top of the next pass, after the current sleep.
 */
package app.net3;

import java.util.Vector;

import com.elviro.common.ActionCallback;

import com.elviro.common.CommonUtils;

/**
 * 
 *   周期事件发生器
 * 
 */
public class PeriodicNotifier extends Thread 
{

	/**
	 * Only the instance field timeType starts from a static default, defaultType; changing it
	 * affects only notifiers created afterwards.
	 */
	public static int defaultType = 4;
	public static int defaultInterval = 5;

	/**
	 * Holds the registered times; each entry is matched with equals against the formatted time
	 * string.
	 */
	private Vector times = new Vector();

	private boolean stopped = false;
	/**
	 * Defaults to one hour between passes.
	 */
	private long intervalMillis = 3600000l;

	private Vector listeners = new Vector();

	private int timeType = defaultType;
	private boolean debug = false;

	public void clearListeners()
	{
		listeners.removeAllElements();
	}

	/**
	 * Duplicates are found by identity, so the same callback object is registered only once.
	 */
	public void addListener(ActionCallback listener)
	{
		int size = listeners.size();
		for ( int i = 0; i < size; i++)
		{
			if (listeners.elementAt(i) == listener)
			{
				return;
			}
		}
		listeners.addElement(listener);
	}

	public static void main(String[] args) 
	{
		PeriodicNotifier notifier = new PeriodicNotifier();
	}


	@Override
	public void run()
	{
		while ( ! stopped)
		{
			if (debug)
			{
				System.out.println("**********Timer Thread************");
			}
			int size = times.size();
			// The time is formatted once per pass, so every entry is compared against the same
			// moment.
			String nowStr = CommonUtils.getTimeString(timeType);			
			for ( int i = 0; i < size; i++)
			{
				if (debug)
				{
					System.out.println("Time string:/" + times.elementAt(i) + "/" + nowStr + "/");
				}
				// A time registered twice matches twice, so every listener runs twice in that
				// pass. A time fires only if some pass happens while the formatted clock equals
				// it. The interval against the format's resolution therefore decides whether a
				// match is ever seen.
				if (times.elementAt(i).equals(nowStr))
				{
					int listenerSize = listeners.size();
					for ( int k = 0; k < listenerSize; k++)
					{
						((ActionCallback)listeners.elementAt(k)).execute();
					}
				}
			}

			try
			{
				sleep(intervalMillis);
			}
			catch (Exception ex)
			{


			}
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public long getIntervalMillis() {
		return intervalMillis;
	}

	public void setIntervalMillis(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public void addTime(Object time) {
		times.add(time);
	}

	public Vector getTimes() {
		return times;
	}

	public void setTimes(Vector times) {
		this.times = times;
	}

	public int getTimeType() {
		return timeType;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}

}
