/*
 * Implements SocketFactory with ordinary unencrypted java.net sockets. Every secure flag is
 * ignored, and initialize has nothing to prepare.
 */
package app.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class PlainSocketFactory implements SocketFactory
{
	@Override
	public void initialize() throws Exception
	{
		
	}
	
	@Override
    public	ServerSocket createServerSocket(int port, boolean secure)
             throws IOException	{
		ServerSocket sock = null;
		return new ServerSocket(port);
	}
	
	/**
	 * Unlike the director classes, this passes backlog to ServerSocket unchanged, so a value of 0
	 * or less leaves the queue length to the JDK default.
	 */
	@Override
    public ServerSocket createServerSocket(int port, int backlog, boolean secure)
            throws IOException {
		ServerSocket sock = null;		
		return new ServerSocket(port,backlog);
	};
	
	@Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ip, boolean secure)
            throws IOException {
		ServerSocket sock = null;		
		return new ServerSocket(port,backlog,ip);
	};
	
	@Override
    public	Socket createSocket(InetAddress addr, int port, boolean secure)
             throws UnknownHostException, IOException
	{
		// Connects by the address's literal IP text through the String overload.
		return createSocket(addr.getHostAddress(),port,secure);
	};
	
	@Override
    public Socket createSocket(String host, int port, boolean secure)
            throws UnknownHostException, IOException {
		Socket sock = null;		
		return new Socket(host,port);
	};
}
