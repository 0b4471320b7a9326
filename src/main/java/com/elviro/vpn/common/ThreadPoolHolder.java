/*
 * Gives every caller one shared thread pool, created when the class is first loaded.
 */
package com.elviro.vpn.common;

import threads.ThreadPool;
import threads.ThreadPoolFactory;

public class ThreadPoolHolder{
	private static ThreadPool pool = ThreadPoolFactory.createPool("VPN Common Thread Pool");
	
	public static ThreadPool getPool(){
		return pool;
	}
}
