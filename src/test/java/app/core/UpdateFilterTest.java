/*
 * Checks UpdateFilter.isApplicable. An entry applies only when the current version matches its
 * from pattern, either exactly or through a trailing "*", and the entry's own version is newer
 * than the current one.
 */
package app.core;

import static org.junit.Assert.*;

import app.store.UpdateEntry;

import org.junit.Test;

public class UpdateFilterTest {

    private static boolean applies(String version, String from, String current) {
        UpdateEntry entry = new UpdateEntry();
        entry.version = version;
        entry.from = from;
        return UpdateFilter.isApplicable(entry, current);
    }

    @Test
    public void anEntryAppliesToItsFromVersionWhenItIsNewer() {
        assertTrue(applies("1.1.0", "1.0.0", "1.0.0"));
        assertTrue(applies("1.1.0", "1.0.*", "1.0.3"));
        // 1.0.10 must count as newer than 1.0.9, so each part of the version is compared as a
        // number, not as text.
        assertTrue(applies("1.0.10", "1.0.*", "1.0.9"));
        assertFalse(applies("1.1.0", "1.0.0", "1.0.1"));
        assertFalse(applies("1.1.0", "1.0.*", "1.1.0"));
        // "1.*" matches 1.0.0, but an entry for that same version is not newer, so it does not
        // apply.
        assertFalse(applies("1.0.0", "1.*", "1.0.0"));
    }
}
