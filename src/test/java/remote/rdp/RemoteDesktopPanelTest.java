/*
 * Checks the .rdp file that RemoteDesktopPanel's constructor writes for a host, both from scratch
 * and over an existing file; lines are compared as a set, so their order does not matter.
 */
package remote.rdp;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The remote desktop tab writes remote/<host>.rdp, "name:type:value" lines, when it opens.
 */
public class RemoteDesktopPanelTest {

    private final File file = new File("remote", "rdp-test-host.rdp");

    @After
    public void removeFile() {
        file.delete();
        // Deleting the directory succeeds only when remote is empty, so a directory holding other
        // files is left in place.
        file.getParentFile().delete();
    }

    private Set<String> lines() throws Exception {
        return new HashSet<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void newHostGetsAddressUserAndCredSspOff() throws Exception {
        // With no file yet, three settings are written: the host as the address, a default user
        // name, and CredSSP support turned off.
        new RemoteDesktopPanel("rdp-test-host");
        assertEquals(new HashSet<String>(Arrays.asList("full address:s:rdp-test-host",
                "username:s:administrator", "enablecredsspsupport:i:0")), lines());
    }

    @Test
    public void storedSettingsAreKeptWithColonsInValues() throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "full address:s:192.0.2.5:3389\r\nusername:s:bob\r\nconnect to console:i:1\r\n"
                .getBytes(StandardCharsets.UTF_8));
        new RemoteDesktopPanel("rdp-test-host");
        // The stored settings are kept and enablecredsspsupport is added.
        assertEquals(new HashSet<String>(Arrays.asList("full address:s:192.0.2.5:3389", "username:s:bob",
                "connect to console:i:1", "enablecredsspsupport:i:0")), lines());
    }
}
