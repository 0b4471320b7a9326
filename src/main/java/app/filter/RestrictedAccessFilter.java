/*
 * Decides whether an access type is allowed, using a ProxyPool list under the restrictedAccess
 * key. With allow-all set it returns the white-list flag itself. Otherwise it returns true for
 * unlisted types in white-list mode and for listed types in black-list mode.
 */
package app.filter;

import app.proxy.ProxyPool;

/**
 * 访问类型的黑白名单列表
 */
public class RestrictedAccessFilter extends ProxyPool
{
	private static final String restrictedAccessKey = "RestrictedAccess";
	
	public RestrictedAccessFilter()
	{	
		super();		
		this.configKey = "restrictedAccess";
	}
	
	public boolean isAccessAllowed(String sAccessType)
	{
		if (isAllowAll())
		{
			if (isWhiteList())
			{
				return true;
			} else{
				return false;
			}
		} else if (isWhiteList())
		{
			return !containsEntry(sAccessType);
		} else{
			return containsEntry(sAccessType);
		}
	}
}
