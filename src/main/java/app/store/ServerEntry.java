/*
 * Holds a server's URLs, label, kind and enabled flag; toString() shows label, url and homeUrl.
 */
package app.store;

import java.net.URL;

public class ServerEntry {

	public URL url;
	public URL homeUrl;
	public java.lang.String label;
	public EntryKind kind;
	public boolean enabled=false;

	public String toString(){
		return label + " at " + url + " "+ homeUrl;
	}
}
