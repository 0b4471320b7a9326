/*
 * Keeps one process-wide list of CLI commands in a PacketQueue built with 30, loaded from and
 * appended to .clihistory in the working directory. The single instance is created when the class
 * loads, so load runs once and opens the append writer that addCommand and clear reuse. next and
 * previous move one shared index through the queue's array order for arrow-key recall.
 */
package app.cli;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import app.net3.PacketQueue;

import org.apache.log4j.Logger;

public class CommandHistory {
	private static Logger logger = LogConfig.getLogger(CommandHistory.class);
	private PacketQueue<String> history = new PacketQueue<String>(30);

	private String historyFile = ".clihistory";
	/**
	 * Shared by next and previous, and by every shell session, since they all use the same
	 * instance.
	 */
	private int index = 0;
	private BufferedWriter writer = null;
	private static CommandHistory INSTANCE = new CommandHistory();

	public static CommandHistory getInstance() {
		return INSTANCE;
	}

	private CommandHistory() {
		load();
	}

	/**
	 * Creates the file if it is absent, offers every stored line to the queue, then opens the
	 * writer in append mode. On any failure the error is logged, and writer may be left null.
	 */
	public void load() {
		FileReader fileReader = null;
		BufferedReader reader = null;
		try {
			File file = new File(historyFile);
			if (!file.exists()) {
				file.createNewFile();
			}
			fileReader = new FileReader(historyFile);
			reader = new BufferedReader(fileReader);
			String lineString;
			while ((lineString = reader.readLine()) != null) {
				history.offer(lineString);
			}
			writer = new BufferedWriter(new FileWriter(historyFile, true));
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {

				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}

	}

	public void addCommand(String str) {
		history.offer(str);
		// Resetting to 0 makes the next up-arrow recall start again at array index 0.
		index = 0;
		try {
			writer.write(str + "\r\n");
			writer.flush();

		} catch (IOException e) {
			logger.error(e);
		}
	}

	public StringBuffer getHistory() {
		StringBuffer buffer = new StringBuffer();
		if (history.size() == 0)
			return buffer;
		// Walks the array from the end, so the output is in reverse of toArray order.
		String[] array = history.toArray(new String[0]);

		for (int i = array.length - 1; i >= 0; i--) {
			buffer.append(array[i] + "\r\n");
		}
		return buffer;
	}

	/**
	 * Closes the writer before deleting the file, then recreates an empty file and a new append
	 * writer.
	 */
	public void clear() {
		try {
			writer.close();
			File file = new File(this.historyFile);
			if (file.exists())
				file.delete();
			file.createNewFile();
			history.clear();
			writer = new BufferedWriter(new FileWriter(historyFile, true));
		} catch (IOException e) {
			logger.error(e);
		}

	}

	/**
	 * @return the next command
	 */
	public String next() {
		String[] array = history.toArray(new String[0]);
		if (array.length == 0)
			return "";
		// Clamps at the end: with 3 entries and index 3, index drops to 2, array[2] is returned
		// and index goes back to 3, so repeated calls keep giving the last element.
		if (index > 0 && index >= array.length)
			index--;
		String str = array[index];
		index++;
		return str;
	}

	/**
	 * @return the previous command
	 */
	public String previous() {
		String[] array = history.toArray(new String[0]);
		// At index 0 an empty string is returned. Because next leaves index one past what it
		// returned, the first previous after next returns that same element.
		if (array.length == 0 || index == 0)
			return "";
		index--;
		if (index > 0 && index >= array.length)
			index--;
		String str = array[index];
		return str;
	}
}
