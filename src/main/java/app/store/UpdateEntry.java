/*
 * A plain data holder: UpdateList.read fills its public fields from one entry element, and
 * UpdateList.normalize checks them.
 */
package app.store;

import java.util.ArrayList;
import java.util.List;

/**
 * One update of the update list: the version it brings, the installed version it applies to
 * (a trailing "*" matches any rest, as in UpdateInfo), its description and its download sites.
 */
public class UpdateEntry
{
	public String version;
	public String from;
	public String description;
	public List<ServerEntry> servers = new ArrayList<ServerEntry>();
}
