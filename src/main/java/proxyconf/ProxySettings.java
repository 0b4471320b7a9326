/*
 * Parses one proxy entry into host, port, SOCKS version and credentials, then installs it as the
 * default proxy of the socks package.
 */
package proxyconf;

import java.net.UnknownHostException;

import socks.CProxy;
import socks.Socks5Proxy;
import socks.UserPasswordAuthentication;

/**
 * A proxy entry in the socks-chain form "host(port:version:user/password)" (version 4 or 5; the
 * user and password are optional), and the default proxy of the SOCKS client sockets.
 */
public class ProxySettings {
	private String host;
	private int port = 1080;
	private int version = 5;
	private String user = "";
	private String password = "";

	public static ProxySettings parse(String entry) {
		ProxySettings settings = new ProxySettings();
		// Without '(' the whole trimmed entry is the host, with port 1080 and version 5.
		int open = entry.indexOf('(');
		if (open < 0) {
			settings.host = entry.trim();
			return settings;
		}
		settings.host = entry.substring(0, open).trim();
		int close = entry.lastIndexOf(')');
		String[] parts = entry.substring(open + 1, close > open ? close : entry.length()).split(":", 3);
		// An empty or non-numeric port throws NumberFormatException.
		settings.port = Integer.parseInt(parts[0].trim());
		if (parts.length > 1) {
			settings.version = Integer.parseInt(parts[1].trim());
		}
		if (parts.length > 2) {
			String[] userPassword = parts[2].split("/", 2);
			settings.user = userPassword[0];
			settings.password = userPassword.length > 1 ? userPassword[1] : "";
		}
		return settings;
	}

	public static void setDefault(ProxySettings settings) throws UnknownHostException {
		// Version 4 passes the user as the SOCKS4 user id and ignores the password; any other
		// version value is set up as SOCKS5.
		if (settings.version == 4) {
			CProxy.setDefaultProxy(settings.host, settings.port, settings.user);
			return;
		}
		Socks5Proxy proxy = new Socks5Proxy(settings.host, settings.port);
		// Username and password authentication is added only when a user is given.
		if (settings.user.length() > 0) {
			proxy.setAuthenticationMethod(UserPasswordAuthentication.METHOD_ID,
					new UserPasswordAuthentication(settings.user, settings.password));
		}
		CProxy.setDefaultProxy(proxy);
	}
}
