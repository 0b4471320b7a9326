/*
 * Supplies Apache SSHD with a shell Command: each create call returns a new EchoShell. The server
 * sets the streams and exit callback, then calls start, which runs the shell on its own thread.
 * The shell prints a '#' prompt and reads one echoed line at a time. Up and down arrows recall
 * entries from the shared CommandHistory. Non-empty lines go to CliInterpreter and the result is
 * written back. The session ends on quit or end of input and always reports exit status 0.
 */
package app.cli;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.sshd.common.Factory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;

public class ShellFactory implements Factory<Command> {
	private static Logger logger = LogConfig.getLogger(ShellFactory.class);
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
	public static final String CURSOR_LEFT = "\u001B[D";
	public static final String ERASE_LINE = "\u001B[2K";

	public Command create() {
		return new EchoShell();
	}

	public static class EchoShell implements Command, Runnable {
		private InputStream input;
		private OutputStream output;
		private OutputStream errorStream;
		private ExitCallback exitCallback;
		private Environment environment;
		private Thread thread;

		public EchoShell() {
		}

		public InputStream getInput() {
			return input;
		}

		public OutputStream getOutput() {
			return output;
		}

		public OutputStream getErrorStream() {
			return errorStream;
		}

		public Environment getEnvironment() {
			return environment;
		}

		public void setInputStream(InputStream in) {
			this.input = in;
		}

		public void setOutputStream(OutputStream out) {
			this.output = out;
		}

		public void setErrorStream(OutputStream err) {
			this.errorStream = err;
		}

		public void setExitCallback(ExitCallback callback) {
			this.exitCallback = callback;
		}

		/**
		 * Starts a separate thread so start returns to the SSH server at once; the streams must be
		 * set before this call.
		 */
		public void start(Environment env) throws IOException {
			environment = env;
			thread = new Thread(this, "EchoShell");
			thread.start();
		}

		/**
		 * Requires start to have run first, otherwise thread is null.
		 */
		public void destroy() {
			thread.interrupt();
		}

		/**
		 * Works like CliServer.readLine, but also treats ESC [ A and ESC [ B as up and down
		 * arrows. length counts the characters shown after the prompt, so a recalled command can
		 * move the cursor back over them.
		 */
		private String readCommand(InputStream in, OutputStream out) {
			// process user input
			int ch = 0;
			StringBuffer commandBuffer = new StringBuffer();
			int length = 0;
			try {

				while ((ch = in.read()) != 13 && ch != 10) {
					if (ch == -1) // the client closed its input
						return null;
					// Echoed as left, space, left so the last character disappears on screen; the
					// raw code is kept in the buffer and length is unchanged.
					if (ch == 0x7F || ch == 0x08) {
						commandBuffer.append((char) ch);
						out.write(CURSOR_LEFT.getBytes());
						out.write(' ');
						out.write(CURSOR_LEFT.getBytes());
						out.flush();
						continue;
					} else if (ch == 0x1B) {// ESC
						// Two more bytes are read with blocking reads, so a lone ESC waits for the
						// next keys.
						int ch1 = in.read();
						if (ch1 == 0x5B) {
							int ch2 = in.read();
							if (ch2 == 0x41) {// UP
								commandBuffer = new StringBuffer();
								String nextCommand = CommandHistory.getInstance().next();
								commandBuffer.append(nextCommand);
								out.write(ERASE_LINE.getBytes());
								out.flush();
								// Moves left length+1 times to cover the typed text plus the '#',
								// then redraws '#' and the recalled command. Example: after typing
								// "ab", length is 2 and three moves are sent; recalling "status"
								// then sets length to 7.
								for (int i = 0; i <= length; i++) {
									out.write(CURSOR_LEFT.getBytes());
								}
								out.write('#');
								out.flush();
								out.write(nextCommand.getBytes());
								length = nextCommand.length() + 1;
								out.flush();
								continue;
							} else if (ch2 == 0x42) {// DOWN
								commandBuffer = new StringBuffer();
								// Recalls through previous, but unlike the up branch leaves length
								// unchanged.
								String nextCommand = CommandHistory.getInstance().previous();
								commandBuffer.append(nextCommand);
								out.write(ERASE_LINE.getBytes());
								out.flush();
								for (int i = 0; i <= length; i++) {
									out.write(CURSOR_LEFT.getBytes());
								}
								out.write('#');
								out.flush();
								out.write(nextCommand.getBytes());
								out.flush();
								continue;
							} else {
								// Other ESC [ sequences are echoed to the terminal but not added
								// to the buffer.
								out.write(0x1B);
								out.write(0x5B);
								out.write(ch2);
								out.flush();
								continue;
							}
						} else {
							// An ESC not followed by '[' is kept, with the byte after it, both in
							// the buffer and in the echo.
							commandBuffer.append((char) ch);
							commandBuffer.append((char) ch1);
							out.write(ch);
							out.write(ch1);
							out.flush();
							continue;
						}
					}
					commandBuffer.append((char) ch);
					out.write(ch);
					out.flush();
					length++;
				}
				out.write("\r\n".getBytes());
				return commandBuffer.toString();
			} catch (IOException e) {
				logger.error(e);
				return "";
			}
		}

		public void run() {
			new BufferedReader(new InputStreamReader(input));
			String command;
			boolean go = true;
			try {
				try {
					output.write("\r\n#".getBytes());
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}

				while (go && (command = readCommand(input, output)) != null) {
					command = command.trim();
					// quit closes both streams before leaving the loop; the finally then reports
					// exit.
					if (command.toLowerCase().equals("quit")) {
						go = false;
						output.close();
						input.close();
						continue;
					} else if (command != null && !command.isEmpty()) {
						// Uses the CliInterpreter singleton, the same processor CliServer uses.
						StringBuffer buffer = CliInterpreter.getInstance().execute(command);
						output.write(buffer.toString().getBytes());
					}
					output.flush();
					output.write("\r\n#".getBytes());
					output.flush();
				}
			} catch (Exception e) {
				logger.error(e, e);
			} finally {
				// Runs on every exit path, errors included, so the SSH server is always told the
				// shell ended with status 0.
				this.exitCallback.onExit(0);
			}
		}
	}
}
