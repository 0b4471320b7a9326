/*
 * Holds one name's record: its owner, current address and when that address was last set, plus the
 * previous address and its time. JalreroCache and JalreroClient move the current values into the
 * lastIp fields whenever the address changes.
 */
package app.jalrero;

public class JalreroEntry
{
	/**
	 * String fields start as empty strings and times as zero, so getters return no null unless a
	 * setter stores one.
	 */
	private String user = "";
	private String domain = "";
	private String ip = "";
	private long updateTime = 0;
	private long lastIpUpdateTime = 0;
	private String lastIp = "";
	private String updateMode = "always";

	private int status = 0;

	public String getLastIp()
	{
		return lastIp;
	}

	public void setLastIp(String lastIp)
	{
		this.lastIp = lastIp;
	}

	public JalreroEntry()
	{
	}

	/**
	 * Stamps updateTime with the current time, so a new entry counts as freshly updated.
	 */
	public JalreroEntry(String user, String domain, String ip)
	{
		this.user = user;
		this.domain = domain;
		this.ip = ip;
		this.updateTime = System.currentTimeMillis();
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(long updateTime)
	{
		this.updateTime = updateTime;
	}

	/**
	 * Compares names ignoring case, whereas hashCode uses the exact domain string.
	 */
	public boolean matchesDomain(JalreroEntry that)
	{
		return that.getDomain().equalsIgnoreCase(getDomain());
	}

	public int hashCode()
	{
		return domain.hashCode();
	}

	public long getLastIpUpdateTime()
	{
		return lastIpUpdateTime;
	}

	public void setLastIpUpdateTime(long lastIpUpdateTime)
	{
		this.lastIpUpdateTime = lastIpUpdateTime;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getUpdateMode()
	{
		return updateMode;
	}

	public void setUpdateMode(String updateMode)
	{
		this.updateMode = updateMode;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

}
