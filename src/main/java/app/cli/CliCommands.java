/*
 * Implements the CLI's administrative commands: configuration display and change, password
 * encryption and decryption, changing the CLI admin password, command history and shutting the
 * system down. Each handler takes the already-sanitized command line and returns the text to send
 * back as a StringBuffer. runTool parses against the option set built once in the constructor,
 * while changePassword and handleHistory build their own option set on each call; all of them
 * share one parser. When parsing fails, a handler returns the parser's message (left out when a
 * help flag is present) followed by generated usage text, and does not run its action.
 */
package app.cli;

import app.logging.LogConfig;

import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.VpnController;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class CliCommands {
	private static Logger log = LogConfig.getLogger(CliCommands.class);
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares the same option set.
	 */
	private static CliCommands instance = new CliCommands();

	public static CliCommands getInstance() {
		return instance;
	}

	/**
	 * Built only by the constructor and read only by runTool.
	 */
	private Options options = new Options();
	private CommandLineParser parser = new DefaultParser();

	/**
	 * Registers six long options, and all except help take an argument. None is marked required,
	 * so runTool's parse does not fail just because an option is absent.
	 */
	private CliCommands() {
		Option decrypt = new Option("", "decrypt", true, "decrypt password");
		Option encrypt = new Option("", "encrypt", true, "encrypt password");
		Option show = new Option("", "show", true, "show configuration");
		Option modify = new Option("", "modify", true, "modify configuration");
		Option value = new Option("", "value", true, "configuration value");
		Option help = new Option("", "help", false, "print help message");
		help.setRequired(false);
		options.addOption(decrypt);
		options.addOption(encrypt);
		options.addOption(show);
		options.addOption(modify);
		options.addOption(value);
		options.addOption(help);
	}

	/**
	 * Returns its reply at once while a background thread waits 3 seconds, stops the VPN and then
	 * exits the JVM with status 0. The delay gives the caller time to send the reply before the
	 * process ends.
	 */
	public StringBuffer exitSystem(String command)
	{
		StringBuffer rc = new StringBuffer();
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(3000);
					VpnController.getInstance().stopVpnInternal(true);
				} catch (InterruptedException e) {
					// If the wait is interrupted, the VPN stop is skipped but System.exit below
					// still runs.
					log.error(e, e);
				}
				System.exit(0);
			}
		}.start();
		if (command.indexOf("") > 0)
			rc.append("The system will restart.");
		else
			rc.append("The system will exit.");
		return rc;
	}

	/**
	 * After a successful parse, each of the following blocks checks for one option and appends its
	 * result to the same buffer. One command can therefore produce several results, in the order
	 * the blocks appear.
	 */
	public StringBuffer runTool(String command) {
		StringBuffer response = new StringBuffer();
		String[] args = command.split("");
		CommandLine cmd = null;
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);

		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			if (CliUtils.containsHelpFlag(args) == false) {
				response.append(e.getMessage() + "\r\n");
			}
			StringWriter writer = new StringWriter();
			// The usage text is rendered into a StringWriter so it can be returned to the remote
			// CLI instead of being printed on the server console; the width matches the setWidth
			// value above.
			formatter.printHelp(new PrintWriter(writer), 110, "clipassword", "", options, 0, 0, "", true);
			response.append(writer.toString());
			return response;
		}

		String value = "";
		if (cmd.hasOption("")) {
			String key = cmd.getOptionValue("");
			// The word all, in any letter case, lists every property as key=value, one per
			// CRLF-terminated line.
			if (key.equalsIgnoreCase("all")) {
				Enumeration<?> keys = ConfigManager.getProperties().keys();
				String tempKey = "";
				while (keys.hasMoreElements()) {
					tempKey = keys.nextElement().toString();
					value = ConfigManager.getValue(tempKey);
					response.append(tempKey + "=" + value + "\r\n");
				}
			} else {
				value = ConfigManager.getValue(key);
				// A null lookup means the key is unknown, so the reply names the key instead of
				// printing key=null.
				if (value == null)
					response.append("Unknown configuration key:" + key);
				else
					response.append(key + "=" + value);

			}
		}
		// The value is written only when both options appear together; either one alone changes
		// nothing.
		if (cmd.hasOption("") && cmd.hasOption("")) {
			ConfigManager.setValue(cmd.getOptionValue(""), cmd.getOptionValue(""));
		}
		if (cmd.hasOption("")) {
			response.append(PasswordEncryptor.getInstance().decrypt(cmd.getOptionValue("")));
		}
		if (cmd.hasOption("")) {
			response.append(PasswordEncryptor.getInstance().encrypt(cmd.getOptionValue("")));
		}
		return response;
	}

	/**
	 * The password option is required, so a command without it goes through the ParseException
	 * branch and returns usage text. Nothing is stored in that case.
	 */
	public StringBuffer changePassword(String command) {
		StringBuffer response = new StringBuffer();
		String[] args = command.split("");
		Options options = new Options();
		Option newPassword = new Option("", "password", true, "password for the user");
		newPassword.setRequired(true);
		Option help = new Option("", "help", false, "print help message");
		help.setRequired(false);
		options.addOption(help);
		options.addOption(newPassword);
		CommandLine cmd = null;
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);

		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			if (CliUtils.containsHelpFlag(args) == false) {
				response.append(e.getMessage() + "\r\n");
			}
			StringWriter writer = new StringWriter();
			formatter.printHelp(new PrintWriter(writer), 110, "clipassword", "", options, 0, 0, "", true);
			response.append(writer.toString());
			return response;
		}
		// Stored under cli.password, the same key CliInterpreter.authenticate reads at login.
		ConfigManager.setEncryptedValue("cli.password", cmd.getOptionValue(""));
		response.append("Change CLI admin password successfully!");
		return response;
	}

	public StringBuffer handleHistory(String command) {
		StringBuffer response = new StringBuffer();
		String[] args = command.split("");
		Options options = new Options();
		Option newPassword = new Option("", "clear", false, "clear CLI command history");
		newPassword.setRequired(false);
		Option help = new Option("", "help", false, "print help message");
		help.setRequired(false);
		options.addOption(help);
		options.addOption(newPassword);
		CommandLine cmd = null;
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);

		try {
			// A help flag is turned into a parse failure by hand, so the catch block prints usage;
			// because the flag is present, no error message is added.
			if (CliUtils.containsHelpFlag(args)) throw new ParseException("print help message");
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			if (CliUtils.containsHelpFlag(args) == false) {
				response.append(e.getMessage() + "\r\n");
			}
			StringWriter writer = new StringWriter();
			formatter.printHelp(new PrintWriter(writer), 110, "history", "", options, 0, 0, "", true);
			response.append(writer.toString());
			return response;
		}

		if (cmd.hasOption("")) {
			CommandHistory.getInstance().clear();
			response.append("Clear CLI command history.");
		} else if (command.toLowerCase().equals("history")) {
				response = CommandHistory.getInstance().getHistory();
		}
		return response;
	}
}
