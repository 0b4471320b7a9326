/*
 * Registry of heartbeat threads keyed by the decimal string of each id; starting an id again
 * replaces its entry, so stop then cancels only the latest thread.
 */
package net.selrilin;

import java.util.Hashtable;

public class HeartbeatManager {
	
	private static Hashtable<String, HeartbeatThread> threads=new Hashtable<String, HeartbeatThread>();
		 
	public static void start(String host, long id) {
		HeartbeatThread thread = new HeartbeatThread(host, id);
		threads.put(new StringBuilder().append(id).toString(), thread);
		thread.start();		
	}
	
	public static void stop(long id) {		
		if(threads.containsKey(new StringBuilder().append(id).toString())) {
			threads.get(new StringBuilder().append(id).toString()).cancel();
			threads.remove(new StringBuilder().append(id).toString());
		}		
	}
}
