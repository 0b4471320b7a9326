/*
 * Opens a TCP socket on a helper thread so the caller can bound its wait. connectWithTimeout joins
 * that thread for up to timeout milliseconds, then returns whatever socket run has stored, or
 * null.
 */
package app.net3;

import java.net.Socket;

public class ConnectTask implements Runnable
{
	private String host;
	private int port;
	
	private Socket socket = null;
	
	public ConnectTask( String host, int port )
	{
		this.host = host;
		this.port = port;
	}
	
	public static Socket connectWithTimeout( String host, int port, int timeout )
	{
		ConnectTask task = new ConnectTask( host, port );
		Thread t = new Thread(task);
		t.start();
		try
		{
			// A timeout of 0 makes join wait until the connect attempt finishes.
			t.join( timeout );
		}
		catch ( InterruptedException ex )
		{
		}
		return task.getSocket();
	}
	
	@Override
	public void run()
	{
		try
		{
			socket = new Socket( this.host, this.port ) ;
		}
		catch ( Exception ex )
		{
		}
	}
	
	public Socket getSocket()
	{
		return socket;
	}
	
}
