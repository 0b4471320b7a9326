/*
 * Checks that SettingStore.getInstance caches stores by file name: the same name returns the same
 * object, while another name gives a different store.
 */
package app.settings;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

public class SettingStoreTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    @Test
    public void oneStorePerFileName() {
        SettingStore store = SettingStore.getInstance("settingstore-test.properties");
        assertSame(store, SettingStore.getInstance("settingstore-test.properties"));
        assertNotSame(store, SettingStore.getInstance("settingstore-other.properties"));
    }
}
