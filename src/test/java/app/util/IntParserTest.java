/*
 * Splits proxy chain entries of the form host(port:n:user/password) into fixed rows of five
 * fields.
 */
package app.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntParserTest {

    @Test
    public void splitsAProxyChainEntry() {
        // The first parts split at colons, the user ends at the first '/', and the password keeps
        // the rest, colons and slashes included.
        Object[] row = IntParser.toFieldArray(IntParser.splitFields("10.0.0.1(1080:5:user/pa:ss/x)"), 5, true);
        assertArrayEquals(new Object[] { "10.0.0.1", "1080", "5", "user", "pa:ss/x" }, row);
        // parts left out at the end come back empty
        row = IntParser.toFieldArray(IntParser.splitFields("proxy(1081:4)"), 5, true);
        assertArrayEquals(new Object[] { "proxy", "1081", "4", "", "" }, row);
        assertNull(IntParser.splitFields("proxy(1081:4"));
    }
}
