/*
 * Keeps an ordered list of UrlRewriteRule objects keyed by prefix and uses it to rewrite HTTP
 * requests by their URI and responses by their Location header. Lookup by name is a linear scan
 * that returns the first rule whose matchesPrefix accepts the string, so insertion order decides
 * which rule wins when several match. addEntry refuses duplicates through that same test.
 * serialize concatenates the encoded rules into one string, and loadEntries rebuilds the list by
 * splitting on the URMC: tag.
 */
package app.net3;

import java.util.Enumeration;
import java.util.Vector;

import app.http.HttpRequest;
import app.http.HttpResponse;

/**
 * This class implements a simple "dictionary" object.  It offers functions to
 * manipulate "named" entries for translating application URLs.<br>
 * The "tag" portion of an entry is called the "prefix" here.<br>
 * This class has the following APIs
 * <pre>
 *   int size();                                  // return # of entries
 *   Enumeration getEntries();                    // iterator function
 *   void clear();
 *   UrlRewriteRule createEntry(String prefix, String path, boolean urlencode);
 *   UrlRewriteRule findByName(String name);
 *   UrlRewriteRule findByHash(int hashval);
 *   boolean addEntry(UrlRewriteRule e);
 *   boolean addNamedEntry(String name, String path, boolean urlencode);
 *   void removeEntry(UrlRewriteRule e);
 *   void removeEntryByHash(int hashval);
 *   boolean updateEntry(int hashval, String prefix, String path,
 *                       boolean urlencode);
 *
 *   boolean updateFromPacket(HttpRequest request)
 *   boolean updateFromMessage(HttpResponse message)
 *
 *   String serialize();
 *   void loadEntries(String encodedEntries);
 * </pre>
 */

public class NamedEntryList {

	/**
	 * Holds UrlRewriteRule elements only; every lookup casts each element, so any other type
	 * stored here would make them throw ClassCastException.
	 */
	protected Vector entries = null;

	/**
 	 * Creates an empty list of entries.
 	 */
	public NamedEntryList() {
 		// Starts with room for five entries and grows by one slot each time it fills.
 		entries = new Vector<>(5, 1);
	} // constructor

	/**
	 * Returns the size of the entry map.
	 * @return the number of entries in map.
	 */
	public int size() {
		return( entries.size() );
	}

	/** Returns an enumeration over the list of entries.
	 */
	public Enumeration getEntries() {
		return entries.elements();
	}

	public void clear() {
		entries.removeAllElements();
	}

	/**
	 * Reutrn a n initialized rule entry.
	 */
	public UrlRewriteRule createEntry(String prefix, String path, boolean urlencode) {

		// A null or empty prefix yields null, which addEntry rejects, so such rules never enter
		// the list.
		if ((prefix == null) || (prefix.equals("")) )
			return null;

		UrlRewriteRule e = new UrlRewriteRule();
		e.setPrefix(prefix);
		e.setPath(path);

		return e;

	} // end create entry

	/**
 	 * Finds the entry with this hash code, or null if not found.
 	 *
 	 * @param hashcode hash code of the entry
 	 * @return the matching UrlRewriteRule object.
 	 */
 	public UrlRewriteRule findByHash(int hashcode) {

		UrlRewriteRule e = null;

		Enumeration elements = entries.elements();

		while(elements.hasMoreElements()) {
			e = (UrlRewriteRule) elements.nextElement();

 			// The match depends on how UrlRewriteRule defines hashCode; the first rule with an
 			// equal value wins.
 			if (e.hashCode() == hashcode) {
 				return(e);
 			}
 		}
 		return(null);
 	}

	/**
 	 * Finds the first UrlRewriteRule entry that matches this name,
	 * or null if not found.
 	 *
 	 * @param name String name
 	 * @return the matching UrlRewriteRule object.
 	 */
 	public UrlRewriteRule findByName(String name) {

		UrlRewriteRule e = null;

		Enumeration elements = entries.elements();

		while(elements.hasMoreElements()) {
			e = (UrlRewriteRule) elements.nextElement();

 			if (e.matchesPrefix(name)) {
 				return(e);
 			}
 		}
 		return(null);
 	}

	/**
	 * Adds an entry unless it is null or its prefix is already in the list.
	 */
	public boolean addEntry(UrlRewriteRule e) {

		if (e == null)
			return false;

		// the prefix string (or tag name) should be unique within the list
		if (findByName(e.getPrefix()) != null)
			return false;

		entries.addElement(e);
		return true;

	}

	/**
 	 * Add a named entry to the list.
 	 */
 	public boolean addNamedEntry(String prefix, String path, boolean urlencode) {

		if ((prefix == null) || (prefix.equals("")) ) {
			return(false);
		}

		UrlRewriteRule rule = createEntry(prefix,path,urlencode);

		return( addEntry( rule ) );
	}

	/**
 	 * Remove an entry from the list.
 	 */
	public void removeEntry(UrlRewriteRule e) {
		if (e == null)
			return;

		// Vector.removeElement removes only the first element equal to e, and does nothing if
		// there is none.
		entries.removeElement(e);
	} // end remove entry

	/**
 	 * Remove an entry from the list by hashcode.
 	 */
 	public void removeEntryByHash(int hashcode) {

		UrlRewriteRule e = findByHash(hashcode);
		if (e != null)
			entries.removeElement(e);

 	}

	/**
	 * Replace the prefix and path of the existing entry matching the given
	 * prefix. The hash code is not used for the lookup.
	 */
	public boolean updateEntry(int hashcode,
		String prefix, String path, boolean urlencode) {

 		if ((prefix == null) || (prefix.equals("")) )
 			return(false);

		// The lookup uses the new prefix itself, so an update can never move a rule to a prefix
		// that no existing rule matches; that case returns false.
		UrlRewriteRule e = findByName(prefix);
		if (e == null) {
			return(false);
		}

		e.setPrefix(prefix);
		e.setPath(path);

		return(true);
 	}

	/**
	 * Rewrite the request with the rule matching its URI.
	 */
	public boolean updateFromPacket(HttpRequest request) {
		// Returns false when no rule matches the URI; otherwise the result is whatever
		// rewriteRequest reports.
		UrlRewriteRule rule = findByName( request.getUri() );
		if (rule == null) {
			return false;
		} else {
			return rule.rewriteRequest(request);
		}
	}


	public boolean updateFromMessage(HttpResponse msg) {
		// The redirect target in Location is matched against the same prefixes as request URIs.
		String tmp = msg.getHeader("Location");
		UrlRewriteRule rule = findByName( tmp );
		if (rule == null) {
			return false;
		} else {
			return rule.rewriteResponse(msg);
		}
	}

	/**
	 * Convert this list of entries to a compact String form.
	 */
	public String serialize() {

		StringBuffer tmp = new StringBuffer();
		Enumeration elements = entries.elements();
		UrlRewriteRule ev = null;

		while(elements.hasMoreElements()) {
			ev = (UrlRewriteRule) elements.nextElement();
			// For loadEntries to split the result again, each encoding must start with the URMC:
			// tag that it searches for.
			tmp.append( ev.toEncodedString() );
		}

		return tmp.toString();

	}

	/**
	 * Reconstitute entries to the map from string returned by serialize().
	 */
 	public void loadEntries(String entriesStr) {

		if (entriesStr == null) {
			entriesStr = "";
 		}
 		// Loading replaces the whole list; the old entries are cleared even if the input holds no
 		// valid rule.
 		clear();

 		String startStr = "URMC:";
 		String subStr = null;
 		int endTag = 0;
 		UrlRewriteRule rule = null;
 		// append fixed tag to ensure we can find next one.
 		entriesStr = entriesStr + startStr;

		// Example: "URMC:aURMC:b" becomes "URMC:aURMC:bURMC:". The piece before index 0 is empty
		// and skipped, then "a" and "b" are decoded as "URMC:a" and "URMC:b", and the loop ends
		// once the remainder is empty and holds no tag.
		while (true) {

			endTag = entriesStr.indexOf(startStr);

			if ( endTag == -1 ) {
				break;
			}

			subStr = entriesStr.substring(0,endTag);

			if ( !subStr.equals("") ) {
				rule = UrlRewriteRule.decodeParts(startStr + subStr);
				// Pieces that fail to decode are dropped, and addEntry silently drops a rule whose
				// prefix matches one loaded earlier.
				if (rule!=null)
 					addEntry(rule);
			}

			entriesStr = entriesStr.substring(endTag+startStr.length());
		}

	} // end load entries

} // end NamedEntryList class
