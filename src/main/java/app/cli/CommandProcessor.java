/*
 * Contract between the network front ends and the command logic: CliServer calls authenticate once
 * per connection, then getWelcome, then execute for each non-empty line.
 */
package app.cli;

import java.net.Socket;

/**
 * Processes the commands entered on the CLI.
 */
public interface CommandProcessor {
	String getWelcome();

	/**
	 * Process a command.
	 * 
	 * @param command
	 * @return the output of the command
	 */
	StringBuffer execute(String command);

	/**
	 * 
	 * @param username
	 * @param password
	 * @return <code>true</code> when current user is permitted to access.
	 */
	boolean authenticate(String username, String password);

	boolean allowConnection(Socket socket);
}
