/*
 * Exercises KeyBindingStore's save, get, remove and importBindings on its file at
 * usbstore/bind.properties in the working directory. reload is called after each change, so the
 * checks read what was written to disk and not only what is in memory. binding builds a
 * UsbBindInfo. A mobile binding has "-" as its user PIN and its device id as both PID and token
 * key.
 */
package app.dradevio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

public class KeyBindingStoreTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    @Before
    public void useTemporaryWorkingDirectory() {
        // Reloading after the rule has set up the working directory leaves no bindings from an
        // earlier test in memory.
        KeyBindingStore.reload();
    }

    private static UsbBindInfo binding(String userName, String pid, String tokenKey, boolean mobile) {
        UsbBindInfo info = new UsbBindInfo();
        info.setUserName(userName);
        info.setUsbPid(pid);
        info.setTokenKey(tokenKey);
        info.setUserPin(mobile ? "-" : "e10adc3949ba59ab");
        info.setSoPin("-");
        info.setMobile(mobile);
        return info;
    }

    @Test
    public void bindingIsSavedToTheStoreFileAndRemoved() {
        KeyBindingStore.save(binding("bob", "E10ADC39", "123456", false));
        // save writes the file immediately, with no separate flush.
        assertTrue(new File(workDir.getRoot(), "usbstore/bind.properties").isFile());

        KeyBindingStore.reload();
        UsbBindInfo bob = KeyBindingStore.get("bob");
        assertEquals("bob", bob.getUserName());
        assertEquals("E10ADC39", bob.getUsbPid());
        assertEquals("e10adc3949ba59ab", bob.getUserPin());
        assertEquals("123456", bob.getTokenKey());
        assertFalse(bob.isMobile());
        // get returns null for a name that was never saved.
        assertNull(KeyBindingStore.get("carol"));

        KeyBindingStore.remove("bob");
        KeyBindingStore.reload();
        assertNull(KeyBindingStore.get("bob"));
    }

    @Test
    public void exportedBindingsAreImportedBack() throws Exception {
        KeyBindingStore.save(binding("bob", "E10ADC39", "123456", false));
        KeyBindingStore.save(binding("erin", "IMEI123", "IMEI123", true));
        // an export is a copy of the store file (exportBindings copies it from the process's
        // working directory, which a test can't move)
        File file = new File(workDir.getRoot(), "bind_export.properties");
        // The copy is taken while both bindings exist. Removing them afterwards means only the
        // import can bring them back.
        Files.copy(new File(workDir.getRoot(), "usbstore/bind.properties").toPath(), file.toPath());
        KeyBindingStore.remove("bob");
        KeyBindingStore.remove("erin");

        // The import must restore both entries, including erin's mobile flag and PID, as the
        // checks after the reload show.
        KeyBindingStore.importBindings(file.getPath(), false);
        KeyBindingStore.reload();
        assertEquals("123456", KeyBindingStore.get("bob").getTokenKey());
        assertTrue(KeyBindingStore.get("erin").isMobile());
        assertEquals("IMEI123", KeyBindingStore.get("erin").getUsbPid());
    }
}
