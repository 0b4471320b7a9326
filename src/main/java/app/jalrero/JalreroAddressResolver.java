/*
 * Resolves a host name to an InetAddress. Names containing "jalrero" in any case are first
 * resolved through JalreroClient. On null or any exception, it falls back to an ordinary lookup of
 * the given name.
 */
package app.jalrero;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JalreroAddressResolver
{

	public static InetAddress resolve(String host) throws UnknownHostException
	{
		if (host.toLowerCase().indexOf("jalrero") >= 0)
		{
			String resolvedHost = null;
			try
			{
				resolvedHost = JalreroClient.getInstance().resolve(host,true);
			}
			catch (Exception e)
			{
				return InetAddress.getByName(host);
			}
			if (resolvedHost == null)
			{
				return InetAddress.getByName(host);
			}
			else
			{
				return InetAddress.getByName(resolvedHost);
			}

		}
		return InetAddress.getByName(host);
	}

}
