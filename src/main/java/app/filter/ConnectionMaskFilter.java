/*
 * Decides whether a client's address may connect, using a ProxyPool list read under the listenAddr
 * key. An empty list admits everyone, a white list admits only listed addresses, and a black list
 * rejects them.
 */
package app.filter;

import app.proxy.ProxyPool;

import java.net.InetAddress;

/**
 * 用于验证客户端链接IP地址的黑白名单列表
 * 列表为空时允许所有地址连接；白名单模式下只允许列表中的地址，黑名单模式下拒绝列表中的地址
 */
public class ConnectionMaskFilter extends ProxyPool
{

	private static final String connectionMaskKey = "ConnectionMask";

	public ConnectionMaskFilter()
	{
		super();
		this.configKey = "listenAddr";
	}

	public boolean isAddressAllowed(InetAddress addr)
	{
		if (entries.isEmpty())
		{
			return true;
		} else if (isWhiteList())
		{
			return containsAddress(addr);
		} else
		{
			return !containsAddress(addr);
		}
	}
}
