/*
 * Runs an SSH server that gives password-checked shell access to the command interpreter, on every
 * interface, at the port set in cli.port or 2222 when none is set. startServer builds and starts
 * the server, then blocks, polling once a second until the server closes, which is why
 * startInBackground runs it on a thread of its own. The static server field it fills is what stop
 * later shuts down.
 */
package app.cli;

import app.logging.LogConfig;

import com.elviro.vpn.common.ConfigManager;

import org.apache.log4j.Logger;
import org.apache.sshd.SshServer;
import org.apache.sshd.server.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;

public class CliServer2 {
	private static Logger logger = LogConfig.getLogger(CliServer2.class);
	private static int defaultPort = 2222;
	private static SshServer server = null;
	
	public static boolean isCliEnabled() {
		return ConfigManager.getBoolean("cli.enable", false);
	}

	public static void startInBackground() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				startServer();
			}
		};
		thread.start();
	}
	
	public static void startServer() {
		logger.info("Start CLI SSH server.");
		
		System.setProperty("org.apache.sshd.registerBouncyCastle", "true");
		server = SshServer.setUpDefaultServer();
		server.setHost("0.0.0.0");
		
		server.setPort(ConfigManager.getInt("cli.port", defaultPort));
		server.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String username, String password, ServerSession session) {
				return CliInterpreter.getInstance().authenticate(username, password);
			}
		});
	
		server.setShellFactory(new ShellFactory());
		
		// The RSA host key is kept in hostkey.ser so clients see the same key across restarts; the
		// provider generates the key when the file does not exist yet.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
				"hostkey.ser","RSA"));
		
		try {
			server.start();
			// start returns once the server is listening, so this loop is what keeps the calling
			// thread busy until shutdown.
			while (!server.isClosed()) {
				Thread.sleep(1000);
			}
		}
		catch (Exception e) {
			logger.error(e, e);
		}
	}
	
	public void stop() {
		try {
			server.stop(true);
		} catch (InterruptedException e) {
			logger.error(e, e);
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		startServer();	
	}
}
