/*
 * Runs the platform ping command, logs and collects its merged output, then shows it in a modal
 * dialog. Started processes go into a shared list so closeAll can destroy any that are still
 * running.
 */
package network;

import app.logging.LogConfig;

import com.elviro.common.OsDetector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/**
 * Pings a peer with the system's ping command and shows the replies.
 */
public class UpnpRouter {

	private static Logger logger = LogConfig.getLogger(UpnpRouter.class);

	private static final List<Process> processes = new ArrayList<Process>();

	/**
	 * Sends count echo requests to host, waits for the command to end and shows its output.
	 */
	public static void forward(String host, int count) {
		String[] command = { "ping", OsDetector.isAnyWindows() ? "-n" : "-c", String.valueOf(count), host };
		StringBuilder output = new StringBuilder();
		try {
			// Error output is merged into standard output, so one reader drains both and the
			// command can't stall on a full error pipe.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			synchronized (processes) {
				processes.add(process);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Reading to end of stream before waitFor lets ping finish. The calling thread is
			// blocked for the whole run and then until the dialog is dismissed.
			while ((line = reader.readLine()) != null) {
				logger.info(line);
				output.append(line).append('\n');
			}
			process.waitFor();
		} catch (Exception e) {
			logger.error(e, e);
			// On failure the exception message is shown after whatever output was read so far.
			output.append(e.getMessage());
		}
		JOptionPane.showMessageDialog(null, new JScrollPane(new JTextArea(output.toString(), 12, 60)),
				"Ping " + host, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Ends the ping commands that are still running.
	 */
	public static void closeAll() {
		synchronized (processes) {
			// Destroying a process that has already ended has no effect.
			for (Process process : processes) {
				process.destroy();
			}
			processes.clear();
		}
	}
}
