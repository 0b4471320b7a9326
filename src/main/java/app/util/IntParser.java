/*
 * Static, stateless helpers. splitFields and toFieldArray work as a pair: the first breaks an
 * entry into a Vector of strings, and the second fits that Vector to a fixed-size array and passes
 * on the null that marks an unclosed parenthesis. javaMajorVersion builds on truncateAt and
 * parseOrDefault, and getResource builds on resolvePath.
 */
package app.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Small parsing helpers: numbers with a default, paths of the program's files, and the fields of
 * a proxy chain entry written as host(port:version:user/password).
 */
public class IntParser {

	public static int parseOrDefault(String text, int defaultValue) {
		try {
			// Every Exception is caught, so null text (from trim) and non-numeric text both give
			// defaultValue. Surrounding spaces are allowed: " 42 " gives 42.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseInt(String text, int defaultValue) {
		return parseOrDefault(text, defaultValue);
	}

	/** The text before the first marker, or the whole text when it has none. */
	public static String truncateAt(String text, String marker) {
		int pos = text.indexOf(marker);
		return pos < 0 ? text : text.substring(0, pos);
	}

	/** The major Java version: 8 for "1.8", 17 for "17". */
	public static int javaMajorVersion() {
		String version = System.getProperty("java.specification.version");
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}
		// Any minor part is dropped, and text that will not parse gives 0.
		return parseOrDefault(truncateAt(version, "."), 0);
	}

	/** A relative name is taken from the working directory. */
	public static String resolvePath(String name) {
		File file = new File(name);
		if (file.isAbsolute()) {
			return name;
		}
		// Only a path is built. The file's existence is not checked.
		return new File(System.getProperty("user.dir"), name).getPath();
	}

	/** The named resource from the class path, else the file of that name in the working directory. */
	public static URL getResource(String name) {
		URL url = IntParser.class.getClassLoader().getResource(name);
		if (url != null) {
			return url;
		}
		try {
			// A file URL is returned whether or not the file exists. null comes back only when no
			// URL can be formed.
			return new File(resolvePath(name)).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Splits "host(port:version:user/password)" into its fields in that order; the parts after the
	 * host may be left out from the end. Returns null when the parenthesis is not closed.
	 */
	public static Vector splitFields(String entry) {
		Vector fields = new Vector();
		String text = entry.trim();
		int open = text.indexOf('(');
		if (open < 0) {
			fields.addElement(text);
			return fields;
		}
		// lastIndexOf takes the final ')', and any text after it is dropped. When there is no ')'
		// at all, close is -1 and null is returned.
		int close = text.lastIndexOf(')');
		if (close < open) {
			return null;
		}
		fields.addElement(text.substring(0, open).trim());
		// The limit of 3 keeps colons in the user/password part intact. For example,
		// "gw(1080:5:bob/pa:ss)" gives gw, 1080, 5, bob, pa:ss. "gw()" gives gw and "".
		String[] parts = text.substring(open + 1, close).split(":", 3);
		for (int i = 0; i < parts.length && i < 2; i++) {
			fields.addElement(parts[i].trim());
		}
		if (parts.length == 3) {
			// The first slash splits user from password, so later slashes stay in the password.
			// Unlike port and version, these two are not trimmed.
			int slash = parts[2].indexOf('/');
			fields.addElement(slash < 0 ? parts[2] : parts[2].substring(0, slash));
			if (slash >= 0) {
				fields.addElement(parts[2].substring(slash + 1));
			}
		}
		return fields;
	}

	/** The first size fields as an array; missing ones are "" when fillEmpty, else null. */
	public static Object[] toFieldArray(Vector fields, int size, boolean fillEmpty) {
		if (fields == null) {
			return null;
		}
		Object[] result = new Object[size];
		for (int i = 0; i < size; i++) {
			// For example, fields gw and 1080 with size 4 and fillEmpty give gw, 1080, "", "".
			// Fields beyond size are dropped.
			result[i] = i < fields.size() ? fields.elementAt(i) : (fillEmpty ? "" : null);
		}
		return result;
	}
}
