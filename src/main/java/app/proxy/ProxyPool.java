/*
 * Parses a ";"-separated setting into trimmed entries and answers membership questions about them.
 * Subclasses set configKey and the allow mode; configure must run before the lookups mean
 * anything, and each call replaces the previous entries. Matching is by exact text without case,
 * so an address entry matches only its textual host address.
 */
package app.proxy;

import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of the address and host lists of a proxy instance: the ";"-separated entries stored under
 * the instance's configKey, and whether they are the allowed ones (white list) or the refused
 * ones (black list).
 */
public class ProxyPool {

    protected String configKey = "";

    protected Vector<String> entries = new Vector<String>();

    protected boolean accessAllowedMode = false;

    /** Reads the entries stored under "objectName.configKey" (the bare key for an empty name). */
    public void configure(String objectName, Properties properties) {
        // Cleared first, so a missing key leaves the list empty, which counts as allow-all.
        entries.clear();
        // With objectName "p1" and configKey "allow", the key read is "p1.allow".
        String key = objectName == null || objectName.equals("") ? configKey : objectName + "." + configKey;
        String value = properties == null ? null : properties.getProperty(key);
        if (value == null) {
            return;
        }
        // Empty pieces are skipped, so "a; ;b;" yields the two entries "a" and "b".
        for (String entry : value.split(";")) {
            if (entry.trim().length() > 0) {
                entries.add(entry.trim());
            }
        }
    }

    public String getKey() {
        return configKey;
    }

    /** An empty list applies to every entry alike. */
    public boolean isAllowAll() {
        return entries.isEmpty();
    }

    /**
     * Same flag as isAccessAllowedMode: true means the entries are the allowed ones.
     */
    public boolean isWhiteList() {
        return accessAllowedMode;
    }

    public boolean isAccessAllowedMode() {
        return accessAllowedMode;
    }

    public void setAccessAllowedMode(boolean accessAllowedMode) {
        this.accessAllowedMode = accessAllowedMode;
    }

    /** Host names compare without case. */
    public boolean containsEntry(String entry) {
        for (String e : entries) {
            if (e.equalsIgnoreCase(entry)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsAddress(InetAddress address) {
        return address != null && containsEntry(address.getHostAddress());
    }

    /**
     * The entries joined by delimiter, as they are stored. Every call in this program passes false
     * for the three options, and they change nothing.
     */
    public String toDelimitedString(String delimiter, boolean option1, boolean option2, boolean option3) {
        // Entries "a" and "b" with delimiter ";" give "a;b"; an empty list gives "".
        StringBuilder text = new StringBuilder();
        for (String entry : entries) {
            if (text.length() > 0) {
                text.append(delimiter);
            }
            text.append(entry);
        }
        return text.toString();
    }
}
