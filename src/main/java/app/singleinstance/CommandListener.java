/*
 * Callback that SingleInstanceGuard's accept thread calls with each received line.
 */
package app.singleinstance;

/**
 * Receives the commands that a second start of the program hands to the running one.
 */
public interface CommandListener {
	void onCommand(String command);
}
