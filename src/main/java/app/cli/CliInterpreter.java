/*
 * Turns each CLI input line into a reply by dispatching it to the matching command handler, and
 * also controls who may use the CLI. execute sanitizes the line, records it in the command history
 * and then picks a handler by name prefix; any exception from a handler becomes error text in the
 * reply instead of escaping. authenticate and allowConnection check the login and the connecting
 * socket. The class is a single shared instance.
 */
package app.cli;

import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.Socket;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CliInterpreter implements CommandProcessor {
	private static CliInterpreter instance = new CliInterpreter();

	public static CliInterpreter getInstance() {
		return instance;
	}

	private CliInterpreter() {
	}

	public String getWelcome() {
		String rc = "VPN-X Command Line Interface(CLI)";
		return rc;
	}

	/**
	 * Handlers are chosen with startsWith, checked in the order written, and each receives the
	 * full line. Any text that begins with a command name goes to that handler; only help must
	 * match exactly.
	 */
	public StringBuffer execute(String command) {
		StringBuffer response = new StringBuffer();
		String mtc = CliUtils.sanitize(command.trim());
		// The line is recorded before dispatch, so unknown and failing commands appear in the
		// history too. A history command is already recorded when handleHistory reads the list.
		CommandHistory.getInstance().addCommand(mtc);
		try {
			if (mtc.startsWith("createuser")) {
				response = UserCommand.getInstance().createUser(mtc);
			} else if (mtc.startsWith("queryuser")) {
				response = UserCommand.getInstance().queryUser(mtc);
			} else if (mtc.startsWith("deleteuser")) {
				response = UserCommand.getInstance().deleteUser(mtc);
			} else if (mtc.startsWith("modifyuser")) {
				response = UserCommand.getInstance().modifyUser(mtc);
			} else if (mtc.startsWith("showpassword")) {
				// The position check needs false to appear after the start of the line. For
				// showpassword false, false is found at index 13, so passwords are hidden. Any
				// other form, including no argument at all, shows passwords.
				if (mtc.indexOf("false") > 1) {
					UserCommand.getInstance().setShowPassword(false);
					response.append("Query user will hide password.");
				} else {
					UserCommand.getInstance().setShowPassword(true);
					response.append("Query user will show password.");
				}
			} else if (mtc.startsWith("status")) {
				response = StatusReporter.getInstance().getStatus(mtc);
			} else if (mtc.startsWith("clipassword")) {
				response = CliCommands.getInstance().changePassword(mtc);
			} else if (mtc.startsWith("tool")) {
				response = CliCommands.getInstance().runTool(mtc);
			} else if (mtc.startsWith("exitvpnsystem")) {
				response = CliCommands.getInstance().exitSystem(mtc);
			} else if (mtc.startsWith("history")) {
				response = CliCommands.getInstance().handleHistory(mtc);
			} else if (mtc.equals("help")) {
				response.append("createuser  -- create user\r\n");
				response.append("queryuser   -- query user\r\n");
				response.append("deleteuser  -- delete user\r\n");
				response.append("modifyuser  -- modify user\r\n");
				response.append("status      -- show system status\r\n");
				response.append("clipassword -- change CLI admin password\r\n");
				response.append("history -- show CLI command input history\r\n");
				response.append("help        -- show all supported commands\r\n");
				response.append("quit        -- quit CLI\r\n");
			} else {
				response.append("Unknown command:" + mtc + "\r\n");
				response.append("Please input \"help\" to show all supported commands");
			}
		} catch (Exception ex) {
			// Every exception ends up here. The reply carries the message and the cause, and the
			// cause prints as null when there is none.
			response.append("Run command error. The error is " + ex.getMessage() + "\r\n" + ex.getCause());
		}
		return response;
	}

	/**
	 * Both inputs are sanitized the same way as command lines. Only the user name admin is
	 * accepted, and the password must equal the value stored under cli.password, which
	 * changePassword sets.
	 */
	public boolean authenticate(String username, String password)  {
		String user = CliUtils.sanitize(username);
		String pwd = CliUtils.sanitize(password);
		if (user.equals("admin") && pwd.equals(ConfigManager.getEncryptedValue("cli.password", "admincli"))){
			return true;
		}
		return false;
	}

	/**
	 * Accepts only loopback clients or clients connecting from the host's own bound address; every
	 * other peer is refused.
	 */
	public boolean allowConnection(Socket socket) {
		if (socket.getInetAddress().isLoopbackAddress())
			return true;
		if (socket.getInetAddress().equals(PeerInfo.getLocalInfo().getBoundAddress()))
			return true;
		return false;
	}

	/**
	 * Standalone parsing demo that writes to standard output. It parses a user-style option set,
	 * prints each option found as key=>value, and on failure prints the parser message and usage
	 * text.
	 */
	public static void testCommandOptions(String[] args) {
		String cmd = "";
		String[] cmds = cmd.split("");
		for (int i = 0; i < cmds.length; i++) {
			System.out.println(cmds[i]);
		}
		CommandLineParser parser = new DefaultParser();
		Options options = new Options();

		Option help = new Option("", "help", false, "print help message");
		help.setRequired(false);
		Option name = new Option("", "username", true, "user name");
		// Username and password are required, so parsing fails whenever either one is missing.
		name.setRequired(true);
		Option password = new Option("", "password", true, "password for the user");
		password.setRequired(true);
		Option email = new Option("", "email", true, "the email of the user");
		email.setRequired(false);
		Option mobile = new Option("", "mobile", true, "the phone of the user");
		mobile.setRequired(false);
		Option address = new Option("", "address", true, "the address of the user");
		address.setRequired(false);
		Option other = new Option("", "other", true, "the other information of the user");
		other.setRequired(false);

		options.addOption(name);
		options.addOption(password);
		options.addOption(email);
		options.addOption(mobile);
		options.addOption(address);
		options.addOption(other);
		options.addOption(help);

		CommandLine cmdLine = null;
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);
		try {
			cmdLine = parser.parse(options, cmds);
			if (cmdLine.hasOption('h')) {
				formatter.printHelp("testApp", options, true);
			}
			System.out.println("--------------------------------------");
			// Holds only the options that actually appeared in the parsed line, not every option
			// that was registered.
			Option[] all = cmdLine.getOptions();

			if (all != null) {
				for (Option opt : all) {
					String key = opt.getLongOpt();
					String value = cmdLine.getOptionValue(key);
					System.out.println(key + "=>" + value);
				}
			}
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			formatter.printHelp("testApp", options, true);
		}

		String greeting = "\b\bHellow\b  \bworld!!!\b\b\b. \b";
		while (greeting.contains("")) {
			greeting = greeting.replaceAll("", "");
		}
		System.out.println(greeting);
	}
}
