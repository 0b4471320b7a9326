/*
 * Compares an update entry's source and target versions against the installed version string.
 */
package app.core;

import app.store.UpdateEntry;

import com.elviro.update.type.Version;

/**
 * Decides which entries of the update list the installed version can take.
 */
public class UpdateFilter
{
	/**
	 * True when the entry applies to the installed version (exactly, or by a trailing "*" as
	 * UpdateInfo.verifyVersion accepts it) and brings a newer one.
	 */
	public static boolean isApplicable(UpdateEntry entry, String currentVersion)
	{
		Version current = new Version(currentVersion);
		Version from = new Version(entry.from);
		// Both conditions must hold. For example, from "1.2" with version "1.3" on an installed
		// "1.2" passes, but version "1.2" fails, since compareVersion must return more than 0.
		return (from.equalsWithAsterisk(current) || from.equals(current))
				&& Version.compareVersion(entry.version, currentVersion) > 0;
	}
}
