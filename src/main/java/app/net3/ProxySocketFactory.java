/*
 * Singleton socket director that opens the plain TCP leg of a connection according to the
 * birdProxyType system property. It connects directly, or through the SOCKS or HTTP proxy factory
 * with NTLM and the birdProxy host, port and credentials. loadConfiguration sets the SSL Java
 * properties before handing the properties to the parent class. setSocketFactory stores the SSL
 * factory in the inherited field.
 */
package app.net3;

import app.filter.ConfigurableSocketDirector;
import app.proxy2.ProxyAuthSocketFactory;
import app.proxy2.SocksSocketFactory;
import com.elviro.vpn.common.SslSetup;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public class ProxySocketFactory extends ConfigurableSocketDirector
{
	private static ProxySocketFactory instance = null;
	
	public static ProxySocketFactory getInstance()
	{
		// The instance is created on the first call; the private constructor leaves this as the
		// only way to get one.
		if ( instance == null )
		{
			instance = new ProxySocketFactory();
		}
		return instance;
	}
	
	private ProxySocketFactory()
	{
	}

	@Override
	public void loadConfiguration(Properties props) throws Exception
	{
		SslSetup.initSslJavaProperties();
		super.loadConfiguration(props);
	}
	
	@Override
	public Socket createPlainSocket(String host, int port) throws Exception 
	{
		Socket plainSock = null;

		// The property is read on every call, so a change applies to the next socket created.
		String proxyTypeStr = System.getProperty("birdProxyType", "DIRECT" ) ;
		java.lang.String proxyHost = "";
		java.lang.String proxyPort = "";
		java.lang.String proxyUserName = "";
		java.lang.String proxyPassword = "";
		java.lang.String proxyDomain = "";

		// Blank, null and unknown strings map to DIRECT. "ftp" maps to PROTO_7, which lands in
		// default and throws an IOException.
		int proxyType = ProxyTypes.proxyTypeCode(proxyTypeStr) ;
		switch (proxyType)
		{
		case ProxyTypes.PROTO_DIRECT:
		{
			plainSock = new Socket(host, port);
			break;
		}
		case ProxyTypes.PROTO_HTTP:
		case ProxyTypes.PROTO_SOCKS:
		{
			// Each value falls back to its built-in default when its property is absent.
			proxyHost =  System.getProperty("birdProxyHost", "192.168.1.27" ) ;
			proxyPort =  System.getProperty("birdProxyPort", "3128" ) ;
			proxyUserName =  System.getProperty("birdProxyUserName", "default" ) ;
			proxyPassword =  System.getProperty("birdProxyPassword", "123" ) ;
			proxyDomain =  System.getProperty("birdProxyDomain", "TESTDOMAIN" ) ;

			if (proxyType == ProxyTypes.PROTO_SOCKS)
			{
				// A non-numeric birdProxyPort makes Integer.parseInt throw NumberFormatException,
				// which propagates to the caller.
				plainSock = SocksSocketFactory.createSocketByHost(host, port,
						proxyHost, Integer.parseInt(proxyPort),
						"NTLM",
						proxyUserName, proxyPassword, proxyDomain);
			}
			else if (proxyType == ProxyTypes.PROTO_HTTP)
			{
				plainSock = ProxyAuthSocketFactory.createAuthenticatedSocket(host, port,
						proxyHost, Integer.parseInt(proxyPort),
						"NTLM",
						proxyUserName, proxyPassword, proxyDomain);
			}
			break;
		}
		default:
			throw new IOException("Cann't support proxy type:" + proxyTypeStr);
		}
					
		return plainSock;
	}

	@Override
	public void setSocketFactory(SSLSocketFactory factory)
	{
		this.socketFactory = factory;
	}


}
