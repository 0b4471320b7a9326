/*
 * Keeps the server's map from name to JalreroEntry. updateEntry and getEntry are synchronized, so
 * an update and any eviction it triggers run as one step.
 */
package app.jalrero;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class JalreroCache
{
	private static Logger logger = LogConfig.getLogger(JalreroCache.class);
	private Hashtable<String, JalreroEntry> entries = new Hashtable<String, JalreroEntry>();

	/**
	 * Creates an entry the first time a name is seen. Otherwise, if the address changed, it saves
	 * the old address and its time into the lastIp fields, then stamps the entry with the current
	 * time.
	 */
	public synchronized JalreroEntry updateEntry(String user,String jalrero, String ip)
	{
		JalreroEntry entry = entries.get(jalrero);
		if (entry == null)
		{
			entry = new JalreroEntry(user,jalrero, ip);
			entries.put(jalrero, entry);
			if (logger.isDebugEnabled())
			{
				logger.debug("jalrero doesn't exist in memory, add new jalrero into memory map:" + jalrero+"/"+user);
			}
		}
		else
		{
			if (!ip.equals(entry.getIp()))
			{
				entry.setLastIp(entry.getIp());
				entry.setLastIpUpdateTime(entry.getUpdateTime());
			}
			entry.setIp(ip);
			entry.setUpdateTime(System.currentTimeMillis());
		}

		// Eviction runs only once the map holds more than 100 names. The entry just touched has a
		// fresh time, so it survives.
		if (entries.size() > 100)
		{
			evictExpired();
		}
		return entry;
	}

	// drops entries not updated within the last hour
	private void evictExpired()
	{
		Set<String> keys = entries.keySet();
		// Keys to drop are gathered first, so the map is not changed while its key set is being
		// iterated.
		List<String> needRemovedEntries = new ArrayList<String>();
		long now = System.currentTimeMillis();
		for (String domain : keys)
		{
			JalreroEntry entry = entries.get(domain);
			if (entry.getUpdateTime() < now - 3600 * 1000)
			{
				needRemovedEntries.add(domain);
			}
		}

		for (String entry : needRemovedEntries)
		{
			entries.remove(entry);
		}
	}

	public synchronized JalreroEntry getEntry(String domain)
	{
		return entries.get(domain);
	}
	
	public int size(){
		return entries.size();
	}

}
