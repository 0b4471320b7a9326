package glguerin.authkit;

/**
 * Stand-in for the macOS authorisation library of this package, which is not available: the
 * privileges a program holds, and running commands with them.
 */
public interface Authorization {

	boolean isAvailable(Privilege privilege);

	/**
	 * Obtains the privilege; throws when it can't be had.
	 */
	void authorize(Privilege privilege, boolean interactive);

	/**
	 * Runs the command with the privilege held; a command that can't start throws unchecked.
	 */
	Process execPrivileged(String[] command);
}
