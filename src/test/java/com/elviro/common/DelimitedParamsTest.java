/*
 * Reads values from key=value text split by a delimiter, and round-trips Properties through that
 * text.
 */
package com.elviro.common;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class DelimitedParamsTest {

    @Test
    public void readsTrimmedValuesByExactKey() {
        // Keys are trimmed and matched whole, so test is found after the newline but tes is not; a
        // value splits at the first '=' only, so url gives a=b and d gives an empty string.
        String s = "kk=3,\ntest=1,d=,url=a=b";
        assertEquals("1", DelimitedParams.getString(s, "test"));
        assertNull(DelimitedParams.getString(s, "tes"));
        assertEquals("", DelimitedParams.getString(s, "d"));
        assertEquals("a=b", DelimitedParams.getString(s, "url"));
        assertEquals(3, DelimitedParams.getInt(s, "kk", 9));
        assertEquals(9, DelimitedParams.getInt(s, "missing", 9));
        // An unparsable value falls back to the default, just as a missing key does.
        assertEquals(7L, DelimitedParams.getLong("n=x", "n", 7L));
        assertTrue(DelimitedParams.getBoolean("on=TRUE", "on", false));
    }

    @Test
    public void propertiesSurviveARoundTripWithAnotherDelimiter() {
        // Empty parts and parts without '=' are dropped, leaving two entries.
        Properties p = DelimitedParams.parseProperties("protocol=udp;port=25000;;junk", ";");
        assertEquals(2, p.size());
        assertEquals("25000", p.getProperty("port"));
        // Written with the default delimiter and read back with it, the properties come out equal.
        Properties back = DelimitedParams.parseProperties(DelimitedParams.toDelimitedString(p));
        assertEquals(p, back);
    }
}
