/*
 * Turns a ProxyPool list kept under the BlackList key into a yes/no check on a string entry. It
 * returns false when allow-all is set, and otherwise follows the white-list flag.
 */
package app.filter;

import app.proxy.ProxyPool;

/**
 * 黑白名单列表：允许全部时返回false；
 * 白名单模式下不在列表中的项返回true，黑名单模式下在列表中的项返回true
 */
public class BlackListFilter extends ProxyPool
{
	private static final String blackListKey = "BlackList";

	public BlackListFilter()
	{	
		super();
		this.configKey = blackListKey;
	}
	
	public boolean isAllowedByBlackList(String s)
	{
		if (isAllowAll())
		{
			return false;
		}
		if (isWhiteList())
		{
			return !containsEntry(s);
		} else
		{
			return containsEntry(s);
		}
	}
}
