package app.settings;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingStoreTest {

    @Rule
    public TemporaryFolder workDir = new TemporaryFolder();
    private String userDir;

    @Before
    public void useTemporaryWorkingDirectory() {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", workDir.getRoot().getPath());
    }

    @After
    public void restoreWorkingDirectory() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void oneStorePerFileName() {
        SettingStore store = SettingStore.getInstance("settingstore-test.properties");
        assertSame(store, SettingStore.getInstance("settingstore-test.properties"));
        assertNotSame(store, SettingStore.getInstance("settingstore-other.properties"));
    }
}
