/*
 * Returns the JVM's working directory, user.dir, as the data directory.
 */
package app.core;

/**
 * Where the program keeps its files: the working directory, as the rest of the program assumes.
 */
public class AppPaths
{
	public static String getDataDir()
	{
		return System.getProperty("user.dir");
	}
}
