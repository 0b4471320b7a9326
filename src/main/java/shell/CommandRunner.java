/*
 * Starts operating system processes from a command line or an argument array, either through the
 * system shell or directly. All the run and runCommand overloads build a ProcessBuilder and pass
 * it to start. start merges error into output, then either returns at once or reads all output
 * before waiting for the process to end.
 */
package shell;

import app.logging.LogConfig;

import com.elviro.common.OsDetector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Runs an operating system command. A command that is waited for returns its output (standard
 * output and error together); one that is not returns "" once started. Failure to start returns
 * null.
 */
public class CommandRunner {

	private static Logger log = LogConfig.getLogger(CommandRunner.class);

	/**
	 * @param shell run the line through the system shell (sh -c, or cmd /c on Windows), for
	 *              redirections and pipes
	 * @param wait  wait for the command to end and return its output
	 */
	public static String runCommand(String command, boolean shell, boolean wait) {
		ProcessBuilder builder;
		if (shell) {
			builder = OsDetector.isAnyWindows() ? new ProcessBuilder("cmd", "/c", command)
					: new ProcessBuilder("/bin/sh", "-c", command);
		} else {
			// Without a shell the line is split on runs of whitespace, so quotes are not honoured
			// and "a  b" gives the two arguments "a" and "b".
			builder = new ProcessBuilder(command.trim().split("\\s+"));
		}
		return start(builder, wait);
	}

	public static String runCommand(String command, boolean shell) {
		return runCommand(command, shell, true);
	}

	public static String run(String command, boolean shell) {
		return runCommand(command, shell, true);
	}

	public static String run(String command, boolean shell, boolean wait) {
		return runCommand(command, shell, wait);
	}

	/** Runs the line without a shell; in the background (not waited for) when background is set. */
	public static String run(boolean background, String command) {
		// A background run is the same as wait set to false, so it returns "" once the process has
		// started.
		return runCommand(command, false, !background);
	}

	/** Starts the program and arguments as given, without waiting. */
	public static String run(String[] command) {
		return start(new ProcessBuilder(command), false);
	}

	private static String start(ProcessBuilder builder, boolean wait) {
		// Error output joins standard output, so the one read loop below collects both and there
		// is no second pipe left undrained.
		builder.redirectErrorStream(true);
		if (!wait) {
			// An unwaited process writes to this program's own console instead of a pipe that
			// nothing would read.
			builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		}
		try {
			Process process = builder.start();
			if (!wait) {
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = process.getInputStream();
			byte[] buf = new byte[1024];
			int n;
			// Output is read to end of stream before waitFor, so the child never blocks on a full
			// pipe while this thread waits for it.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			process.waitFor();
			// Bytes are turned into text with the platform's default charset.
			return out.toString();
		} catch (Exception e) {
			// Any failure, including an interrupted wait, is logged with the command and ends in
			// null, not an exception.
			log.error("Can't run " + builder.command() + ": " + e.getMessage());
			return null;
		}
	}
}
