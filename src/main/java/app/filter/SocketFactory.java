/*
 * Contract for creating client and server sockets, where each call states whether it wants a
 * secure one. initialize is declared for any setup an implementation needs first. Implementations
 * such as PlainSocketFactory may ignore the flag, and failures surface as IOException.
 */
package app.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketFactory {

	public abstract void initialize() throws Exception;

	public abstract ServerSocket createServerSocket(int port, boolean secure)
			throws IOException;

	public abstract ServerSocket createServerSocket(int port,int backlog, boolean secure)
	throws IOException;
	
	public abstract ServerSocket createServerSocket(int port, int backlog, InetAddress ip,boolean secure)
	        throws IOException;
	
	public abstract Socket createSocket(InetAddress ip, int port, boolean secure)
			throws UnknownHostException, IOException;

	public abstract Socket createSocket(String host, int port, boolean secure)
			throws UnknownHostException, IOException;

}
