/*
 * Parses the CLI user commands (create, delete, modify, query) with Commons CLI, applies them to
 * the stored users and returns the reply text as a StringBuffer. Each method splits the command on
 * whitespace and parses it against its own option set; on a parse error it returns the error and
 * generated usage instead of acting. Passwords are stored as "ENC:" plus the encrypted value.
 * Creation draws an address from IpPool and an id from IdAllocator before inserting, while modify
 * and delete first look up the existing user. One shared instance holds the parser, the four
 * option sets and the showPassword switch.
 */
package app.cli;

import app.logging.LogConfig;

import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.IdAllocator;
import com.elviro.vpn.server.IpPool;
import com.elviro.vpn.server.UserRepository;

import java.io.PrintWriter;
import java.io.StringWriter;

import persistence.DataStore;
import app.data.Database;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class UserCommand {
	private static Logger logger = LogConfig.getLogger(UserCommand.class);
	/**
	 * Eager singleton, so the option sets are built exactly once.
	 */
	private static UserCommand instance = new UserCommand();
	private CommandLineParser parser;
	private Options createOptions, deleteOptions, queryOptions, modifyOptions;
	private boolean showPassword = false;
	
	public static UserCommand getInstance() {
		return instance;
	}
	
	private UserCommand() {
		parser = new DefaultParser();
		createOptions = new Options();
		deleteOptions = new Options();
		queryOptions = new Options();
		modifyOptions = new Options();
		
		// The same Option objects are added to several option sets, so changing one, for example
		// its required flag, changes every command that uses it.
		Option help = new Option("h", "help", false, "print help message");
		help.setRequired(false);
		
		Option username = new Option("u", "username", true, "user name");
		// -u is required in all four sets and -p in create and modify, so leaving either out makes
		// parse throw and the method replies with usage.
		username.setRequired(true);
		
		Option password = new Option("p", "password", true, "password for the user");
		password.setRequired(true);
		
		Option email = new Option("e", "email", true,
				"the email of the user");
		email.setRequired(false);
		
		Option mobile = new Option("m", "mobile", true,
				"the phone of the user");
		mobile.setRequired(false);
		
		// -ip is only added to modifyOptions; a new user always gets its address from the pool.
		Option IP = new Option("ip", "ip", true,
				"the virtual IP of the user");
		IP.setRequired(false);
		
		Option address = new Option("a", "address", true,
				"the address of the user");
		address.setRequired(false);
		
		Option other = new Option("o", "other", true,
				"the other information of the user");
		other.setRequired(false);
		
		createOptions.addOption(username);
		createOptions.addOption(password);
		createOptions.addOption(email);
		createOptions.addOption(mobile);
		createOptions.addOption(address);
		createOptions.addOption(other);
		createOptions.addOption(help);
		
		deleteOptions.addOption(username);
		deleteOptions.addOption(help);
		queryOptions.addOption(username);
		queryOptions.addOption(help);
		
		modifyOptions.addOption(username);
		modifyOptions.addOption(password);
		modifyOptions.addOption(email);
		modifyOptions.addOption(mobile);
		modifyOptions.addOption(address);
		modifyOptions.addOption(other);
		modifyOptions.addOption(IP);
		modifyOptions.addOption(help);
		
	}
	
	public StringBuffer createUser (String command) {
		StringBuffer buffer = new StringBuffer();
		User user = new User();
		CommandLine cmd;
		String[] firstLevel = command.split("\\s+|\\t+");
		String[] args = null;
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);
		
		try {
			cmd = parser.parse(createOptions, firstLevel);
		}
		catch (ParseException e) {
			// When the command holds a help flag the parse error, typically a missing required
			// option, is hidden and only the usage text is returned; otherwise the error line
			// comes first.
			if (! CliUtils.containsHelpFlag(firstLevel))
				buffer.append(e.getMessage() +  "\r\n");
			StringWriter  out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			// Width 110, zero left and description padding, and autoUsage true so a usage line
			// listing the options is generated ahead of the option table.
			formatter.printHelp(pw, 110, "createuser", "", this.createOptions,0,0,"", true);
			buffer.append(out.toString());
			return buffer;
		}
		
		String userName = cmd.getOptionValue("u");
		try {
			// "server" is refused in any letter case, before any lookup is made.
			if (userName.equalsIgnoreCase("server")) {
				buffer.append("This name is protected.Please change User Name and try again!");
				return buffer;
			}
			
			// Duplicate names are rejected here, before an address or an id is drawn.
			if (UserRepository.findUser(userName) != null) {
				buffer.append("The name exists!\nPlease change user name and try again!");
				return buffer;
			}
			
			String pass = cmd.getOptionValue("p");
			// PptpServerManager.writeChapSecrets strips this "ENC:" prefix and decrypts the rest,
			// so the prefix and the encryptor must stay in step with it.
			pass = "ENC:" + PasswordEncryptor.getInstance().encrypt(pass);
			String IP = "";
			
			// Each new user takes the next address from the shared pool.
			IP = IpPool.getInstance().nextAddress();
			
			user.setUsername(userName);
			user.setPassword(pass);
			user.setIp(IP);
			user.setEmail(cmd.getOptionValue("e"));
			// Full name is set to the user name, not to a separate option.
			user.setFullname(cmd.getOptionValue("u"));
			user.setAddress(cmd.getOptionValue("a"));
			// Detail packs the mobile and other values into one field as "mobile,other".
			String detail = cmd.getOptionValue("m") + "," + cmd.getOptionValue("o");
			user.setDetail(detail);
			
			// Asks for one id from the id column of the User table; a null or empty result means
			// no insert happens and the reply reports failure.
			int[] ids = IdAllocator.allocate(Database.getConnection(), "User", "id", 1);
			if (ids != null && ids.length > 0) {
				user.setUid(new Integer(ids[0]));
				DataStore.insert(user);
				buffer.append ("Created the user:" +userName);
				logger.info("Created new user successfully! The user name:" +userName);
			}
			else {
				buffer.append ("Can't create the id of user:" + userName);
				logger.error("Can't create the id of user:" + userName);
			}
		}
		catch (Exception e) {
			buffer.append ("Can't create the id of user:" + userName);
			buffer.append("\r\nreason:"+e.getMessage());
			logger.error("Can't create the id of user:" + userName);
			logger.error(e.getMessage());
		}
		return buffer;
	}
	
	
	public StringBuffer deleteUser (String command) {
		StringBuffer buffer = new StringBuffer();
		CommandLine cmd;
		
		String[] firstLevel = command.split("\\s+|\\t+");
		
		String[] args = null;
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);
		try {
			cmd = parser.parse(deleteOptions, firstLevel);
		}
		catch (ParseException e) {
			if (! CliUtils.containsHelpFlag(firstLevel))
				buffer.append(e.getMessage() + "\r\n");
			StringWriter  out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			formatter.printHelp(pw, 110, "deleteuser", "", this.deleteOptions,0,0,"", true);
			buffer.append(out.toString());
			return buffer;
		}
		
		User user = UserRepository.findUser(cmd.getOptionValue("u"));
		if (user == null) {
			buffer.append("Can't find the user, the user name is " + "\"" + cmd.getOptionValue("u")+ "\"");
			return buffer;
		}
		// Peer entries for the name are removed before the record is deleted, and they stay
		// removed even when the delete fails.
		PeerInfo.removeByName(user.getUsername());
		try {
			DataStore.delete(user);
			logger.info("Deleted user:" + user.getUsername());
			buffer.append ("Deleted user:" + user.getUsername());
		}
		catch (Exception e) {
			logger.error(e);
			buffer.append ("Deleted user unsuccessfully. The user name:" + user.getUsername());
		}
		
		return buffer;
	}
	
	public StringBuffer modifyUser (String command) {
		StringBuffer buffer = new StringBuffer();
		CommandLine cmd;
		
		String[] firstLevel = command.split("\\s+|\\t+");
		String[] args = null;
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);
		
		try {
			cmd = parser.parse(modifyOptions, firstLevel);
		}
		catch (ParseException e) {
			if (! CliUtils.containsHelpFlag(firstLevel))
				buffer.append(e.getMessage() + "\r\n");
			StringWriter  out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			formatter.printHelp(pw, 110, "modifyuser", "", this.modifyOptions,0,0,"", true);
			buffer.append(out.toString());
			return buffer;
		}
		
		String userName = cmd.getOptionValue("u");
		try {
			if (userName.equalsIgnoreCase("server")) {
				buffer.append("This name is protected.Please change User Name and try again!");
				return buffer;
			}
			User user = UserRepository.findUser(userName);
			if (user == null) {
				buffer.append ("The user doesn't exist!\nPlease change user name and try again!");
				return buffer;
			}
			
			// Because -p is required for modify, every modification re-encrypts and replaces the
			// password.
			String pass = cmd.getOptionValue("p");
			pass = "ENC:" + PasswordEncryptor.getInstance().encrypt(pass);
			user.setPassword(pass);
			
			// Optional fields change only when their option is given; an empty -ip value leaves
			// the stored address as it is.
			if (cmd.hasOption("ip")) {
				String IP = "";
				IP = cmd.getOptionValue("ip");
				if (IP!=null && !IP.isEmpty()) {
					user.setIp(IP);
				}
			}
			if (cmd.hasOption("e")) {
				user.setEmail(cmd.getOptionValue("e"));
			}
			// Parsing has already required -u, so this always holds and the full name is reset to
			// the user name.
			if (cmd.hasOption("u")) {
				user.setFullname(cmd.getOptionValue("u"));
			}
			if (cmd.hasOption("a")) {
				user.setAddress(cmd.getOptionValue("a"));	
			}
			// Detail is rewritten only when -m is given, so -o on its own leaves it unchanged.
			if (cmd.hasOption("m")) {
				String detail = cmd.getOptionValue("m") + "," + cmd.getOptionValue("o");
				user.setDetail(detail);
			}
			
			// The whole user object is written back, including the new password.
			DataStore.update(user);
			buffer.append ("Modified the user:" +userName);
			logger.info("Modified the user successfully! The user name:" +userName);
		}
		catch (Exception e) {
			buffer.append ("Can't modify the user:" + userName);
			buffer.append("\r\nreason:"+e.getMessage());
			logger.error("Can't modify the user:" + userName);
			logger.error(e.getMessage());
		}
		return buffer;
	}
	
	public StringBuffer queryUser (String command) {
		StringBuffer buffer = new StringBuffer();
		CommandLine cmd;
		
		String[] firstLevel = command.split("\\s+|\\t+");
		String[] args = null;

		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(110);
		
		try {
			cmd = parser.parse(queryOptions, firstLevel);
		}
		catch (ParseException e) {
			if (! CliUtils.containsHelpFlag(firstLevel))
				buffer.append(e.getMessage() + "\r\n");
			StringWriter  out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			formatter.printHelp(pw, 110, "queryuser", "", this.queryOptions,0,0,"", true);
			buffer.append(out.toString());
			return buffer;
		}
		
		User user = UserRepository.findUser(cmd.getOptionValue("u"));
		
		if (user == null) {
			buffer.append("Can't find the user, the user name is " + "\"" + cmd.getOptionValue("u")+ "\"");
		}
		else {
			// The reply has two lines: the user's toString with ip, email and address, then full
			// name and the detail field.
			buffer.append(user.toString() + ",ip=" + user.getIp() + ",email=" + user.getEmail() + ",address=" + user.getAddress() + "\r\n");
			buffer.append("fullname=" + user.getFullname() +  ",other=" + user.getDetail());
			// With showPassword on, a third line shows the stored value followed by the result of
			// decryptIfPrefixed on it.
			if (showPassword) {
				buffer.append("\r\npassword=" + user.getPassword() + " -> " + PasswordEncryptor.getInstance().decryptIfPrefixed(user.getPassword()));
			}
		}

		return buffer;
	}

	public boolean isShowPassword() {
		return showPassword;
	}

	/**
	 * Applies to every later queryUser call on the shared instance.
	 */
	public void setShowPassword(boolean showPassword) {
		this.showPassword = showPassword;
	}
}
