/*
 * Writes settings through ConfigManager, reloads them from the file in the temporary working
 * directory and reads them back, including an encrypted value, a missing key and a removed key.
 */
package com.elviro.vpn.common;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

public class ConfigManagerTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    @Test
    public void settingsAreWrittenToTheFileAndReadBack() {
        ConfigManager.setValue("vpnHost", "vpn.example");
        ConfigManager.setBoolean("autoLogin", true);
        ConfigManager.setEncryptedValue("ddnspassword", "s3cret");
        // Reloading replaces what is held in memory, so the reads below see only what reached the
        // file.
        ConfigManager.reloadConfig();

        assertTrue(new File(workDir.getRoot(), "config_client.properties").isFile());
        assertEquals("vpn.example", ConfigManager.getValue("vpnHost"));
        assertTrue(ConfigManager.getBoolean("autoLogin", false));
        // A missing key gives the default passed in.
        assertEquals(7, ConfigManager.getInt("missing", 7));
        assertEquals("s3cret", ConfigManager.getEncryptedValue("ddnspassword", null));
        // The stored text carries the ENC: prefix; getEncryptedValue strips it and decrypts.
        assertTrue(ConfigManager.getValue("ddnspassword").startsWith("ENC:"));

        ConfigManager.removeValue("vpnHost");
        // Reloading after the removal shows the key is gone from the file, not only from memory.
        ConfigManager.reloadConfig();
        assertNull(ConfigManager.getValue("vpnHost"));
        assertEquals("none", ConfigManager.getValueOrDefault("vpnHost", "none"));
    }
}
