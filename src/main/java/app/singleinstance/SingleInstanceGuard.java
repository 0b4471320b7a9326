/*
 * Uses a loopback port as a one-program lock and message channel. start either binds the port and
 * starts an accept thread that reads one line per connection, or, if binding fails, sends the
 * command to whoever holds the port. All state is static; start and closeServer are synchronized,
 * and the listener may be set before or after start.
 */
package app.singleinstance;

import app.logging.LogConfig;

import com.elviro.vpn.common.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Keeps one program running: the first start listens on a loopback TCP port (setting
 * "singleInstancePort"); a later start finds the port taken, sends its command there as one line
 * and ends. The running program passes each command to its listener.
 */
public class SingleInstanceGuard {
	private static Logger logger = LogConfig.getLogger(SingleInstanceGuard.class);
	private static ServerSocket server = null;
	private static Thread acceptor = null;
	private static CommandListener listener = null;

	/**
	 * Returns true when this is the only running program (its server now listens), false when
	 * another one holds the port and has been handed the command.
	 */
	public static synchronized boolean start(String command) {
		// The port defaults to 30157 when the setting is absent.
		int port = ConfigManager.getInt("singleInstancePort", 30157);
		try {
			server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			try {
				// Binding failed, so the port is assumed taken; a successful connect means a
				// running program will read the command.
				Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
				Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				out.write(command + "\n");
				out.flush();
				socket.close();
				return false;
			} catch (IOException ex) {
				// Nobody answers on the port: run without the guard.
				logger.warn("Single instance port " + port + " unusable: " + ex);
				// Returns true with server still null, so closeServer has nothing to close
				// afterwards.
				return true;
			}
		}
		final ServerSocket listening = server;
		Thread thread = new Thread("SingleInstanceGuard") {
			public void run() {
				while (!listening.isClosed()) {
					try {
						Socket socket = listening.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						String line = in.readLine();
						// One line per connection: anything after the first newline is ignored.
						socket.close();
						// Read into a local once, so the null check and the call see the same
						// listener even if setListener runs meanwhile.
						CommandListener target = listener;
						if (line != null && target != null) {
							target.onCommand(line);
						}
					} catch (IOException e) {
						if (!listening.isClosed()) {
							logger.warn(e, e);
						}
					}
				}
			}
		};
		// Daemon, so the accept thread never keeps the program from exiting.
		thread.setDaemon(true);
		thread.start();
		acceptor = thread;
		return true;
	}

	public static void setListener(CommandListener commandListener) {
		listener = commandListener;
	}

	/**
	 * Frees the port, for instance before the program starts itself again. The port is released
	 * only once the thread that waits for a connection has left it, so this waits for that thread.
	 */
	public static synchronized void closeServer() {
		if (server != null) {
			try {
				server.close();
				// Closing the socket makes accept throw, and the loop exits on isClosed; the wait
				// is limited to two seconds.
				acceptor.join(2000);
			} catch (IOException e) {
				logger.warn(e, e);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for the caller, and server is still cleared.
				Thread.currentThread().interrupt();
			}
			// Cleared so that a second call does nothing.
			server = null;
		}
	}
}
