/*
 * Runs a line-based terminal command server over TCP, with sign-in and command handling delegated
 * to a shared processor from CliInterpreter.getInstance(). listen accepts sockets, lets the
 * processor reject each one, and hands the rest to a LoginSession thread. Each session asks for a
 * login and a password, authenticates through the processor, then repeatedly reads a command with
 * readLine and writes the result of execute followed by a "#" prompt.
 */
package app.cli;

import app.logging.LogConfig;

import com.elviro.vpn.common.ConfigManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class CliServer {
	private static Logger logger = LogConfig.getLogger(CliServer.class);
	public static final String ECHO_ON = "\u001B[12l";
	public static final String NEW_LINE_MODE = "\u001B[20h";

	// Reset
	public static final String ANSI_RESET = "\u001B[0m";

	// Regular Colors
	public static final String ANSI_BLACK = "\u001B[0;30m"; // BLACK
	public static final String ANSI_RED = "\u001B[0;31m"; // RED
	public static final String ANSI_GREEN = "\u001B[0;32m"; // GREEN
	public static final String ANSI_YELLOW = "\u001B[0;33m"; // YELLOW
	public static final String ANSI_BLUE = "\u001B[0;34m"; // BLUE
	public static final String ANSI_MAGENTA = "\u001B[0;35m"; // PURPLE
	public static final String ANSI_CYAN = "\u001B[0;36m"; // CYAN
	public static final String ANSI_WHITE = "\u001B[0;37m"; // WHITE

	public static final byte[] CURSOR_LEFT_BYTES = new byte[] { 0x1B, 0x5B, 0x44 };

	/**
	 * The constructor always overwrites this value.
	 */
	private int port = 2233;
	private CommandProcessor processor;

	public CliServer(int port) {
		processor = CliInterpreter.getInstance();
		this.port = port;
	}

	/**
	 * Reads the cli.enable setting, passing true as its default.
	 */
	public static boolean isEnabled() {
		return ConfigManager.getBoolean("cli.enable", true);
	}

	public void listen() {
		if (processor == null) {
			logger.error("Please set CLI processor first.");
		}
		try {
			// The accept loop runs until an exception escapes; that exception is logged and listen
			// returns.
			ServerSocket att = new ServerSocket(this.port);
			while (true) {
				Socket socket = att.accept();
				// A rejected socket is closed at once and no session thread is started for it.
				if (!processor.allowConnection(socket)) {
					socket.close();
					continue;
				}
				new LoginSession(socket);
			}
		} catch (IOException e) {
			logger.error(e, e);
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	class LoginSession extends Thread {
		Socket socket;
		BufferedReader reader;
		BufferedWriter writer;
		String username;
		String password;

		LoginSession(Socket socket) throws Exception {
			this.socket = socket;

			// The thread starts inside the constructor, so run can begin before new returns; the
			// socket must be assigned first.
			this.start();

		}

		@Override
		public void run() {
			String command;
			boolean go = true;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
				writer.write("Login:");
				writer.flush();
				// BufferedReader.readLine stops at CR, LF or CRLF, and returns null if the stream
				// ends.
				this.username = reader.readLine();
				writer.write("\r\n");
				writer.write("Password:");
				writer.flush();
				this.password = reader.readLine();
				writer.write("\r\n");
				writer.flush();
				boolean signd = false;
				if (processor.authenticate(username, password)) {
					writer.write("\33[2J");
					writer.flush();
					writer.write(processor.getWelcome() + "\r\n");
					writer.write("#");
					writer.flush();
					signd = true;
				}

				// After a failed login the socket is closed, and because signd is false the
				// command loop below never runs.
				if (!signd) {
					logger.warn("CLI login unsuccessfully. The connection from:" + this.socket.getRemoteSocketAddress());
					writer.write("\33[2J");
					writer.flush();
					this.socket.close();
				} else {
					logger.info("CLI login successfully. The connection from:" + this.socket.getRemoteSocketAddress());
				}
				// Commands are read byte by byte from the raw socket stream, with each typed
				// character echoed back; null means the client closed its input and ends the
				// session.
				while (signd && go && (command = readLine(this.socket.getInputStream(), this.socket.getOutputStream())) != null) {
					command = command.trim();
					// Matching happens after trimming and ignores case, so " QUIT " also ends the
					// session.
					if (command.toLowerCase().equals("quit")) {
						go = false;
						continue;
					} else if (command != null && !command.isEmpty()) {
						writer.write(processor.execute(command).toString());
					}
					writer.flush();
					writer.write("\r\n#");
					writer.flush();
				}
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void start4() {
		logger.info("Start CLI server.");
		new CliServer(ConfigManager.getInt("cli.port", 2233)).listen();
	};

	public static void main(String[] args) throws Exception {
		start4();
	}

	/**
	 * Collects bytes until CR (13) or LF (10) and returns them as text. For example, typing "ls"
	 * then CR returns "ls". A client that sends CRLF leaves the LF behind, and the next call reads
	 * it as an empty line.
	 */
	private String readLine(InputStream in, OutputStream out) {
		int ch = 0;
		StringBuffer commandBuffer = new StringBuffer();
		try {
			while ((ch = in.read()) != 13 && ch != 10) {
				if (ch == -1) // the client closed its input
					return null;
				// A backspace or delete byte appends a '\b' marker to the buffer and writes cursor
				// bytes, a space and cursor bytes again.
				if (ch == 0x7F || ch == 0x08) { // for backspace
					commandBuffer.append('\b');
					out.write(CURSOR_LEFT_BYTES);
					out.write(' ');
					out.write(CURSOR_LEFT_BYTES);
					out.flush();
					continue;
				}
				commandBuffer.append((char) ch);
				out.write(ch);
				out.flush();
			}
			out.write("\r\n".getBytes());
			return commandBuffer.toString();
		} catch (IOException e) {
			logger.error(e);
			return "";
		}
	}
}
