/*
 * Checks Messages.lookup: the one-argument form reads the default bundle, the two-argument form
 * names a bundle, and a missing key or bundle returns the key itself.
 */
package i18n;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void textsComeFromTheNamedBundleAndAMissingKeyComesBackAsItself() {
        assertEquals("OK", Messages.lookup("ok"));
        assertEquals("The USB key was removed.", Messages.lookup("usb", "usbKeyRemoved"));
        // the one-argument form reads the default bundle only
        assertEquals("usbKeyRemoved", Messages.lookup("usbKeyRemoved"));
        assertEquals("noSuchKey", Messages.lookup("vpn", "noSuchKey"));
        assertEquals("noSuchKey", Messages.lookup("noSuchBundle", "noSuchKey"));
    }
}
