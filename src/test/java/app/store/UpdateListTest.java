/*
 * Reads update lists from XML in memory and checks normalize. Entries come out sorted by version,
 * while an entry with no version, no download or an unparsable version makes normalize throw a
 * message that names that entry.
 */
package app.store;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UpdateListTest {

    /**
     * Wraps the given entries in a list whose description has spaces around it, so the first test
     * also shows that it is trimmed.
     */
    private static UpdateList read(String entries) throws Exception {
        String xml = "<updatelist><description> Suite updates </description>"
                + "<server label='Site' url='http://127.0.0.1/' homeUrl='http://127.0.0.1/logo.png'/>"
                + entries + "</updatelist>";
        return UpdateList.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void readsTheListAndSortsTheEntriesByVersion() throws Exception {
        UpdateList list = read("<entry version='1.10.0' from='1.9.*'><description>ten</description>"
                + "<download label='Site' url='http://127.0.0.1/a.up'/><download url='http://127.0.0.1/b.up'/></entry>"
                + "<entry version='1.9.0' from='1.8.0'><download url='http://127.0.0.1/c.up'/></entry>");
        list.normalize();
        assertEquals("Suite updates", list.description);
        assertEquals("http://127.0.0.1/logo.png", list.servers.get(0).homeUrl.toExternalForm());
        // Version order is numeric by part: 1.9.0 sorts before 1.10.0, although as text "1.10.0"
        // comes first.
        assertEquals("1.9.0", list.items.get(0).version);
        UpdateEntry ten = list.items.get(1);
        assertEquals("1.9.*", ten.from);
        assertEquals("ten", ten.description);
        assertEquals(2, ten.servers.size());
        // The second download has no label and is still read as a server of the entry.
        assertEquals("/b.up", ten.servers.get(1).url.getPath());
    }

    @Test
    public void normalizeNamesTheBadEntry() throws Exception {
        String good = "<entry version='1.1' from='1.0'><download url='http://127.0.0.1/a.up'/></entry>";
        String[][] bad = {
            {"<entry from='1.0'><download url='http://127.0.0.1/b.up'/></entry>", "no version"},
            {"<entry version='1.2' from='1.1'/>", "no download"},
            {"<entry version='new' from='1.1'><download url='http://127.0.0.1/b.up'/></entry>", "bad version new"},
        };
        for (String[] b : bad) {
            try {
                read(good + b[0]).normalize();
                // fail throws an AssertionError, which the catch below does not take, so a bad
                // entry that passes normalize fails the test with its reason.
                fail(b[1]);
            } catch (Exception e) {
                // Each bad entry follows the good one, so the message names entry 2.
                assertEquals("Bad update entry 2: " + b[1], e.getMessage());
            }
        }
    }
}
