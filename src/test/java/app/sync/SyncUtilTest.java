/*
 * Feeds one user through SyncUtil.sync as insert, update and delete, each with false as the last
 * argument. After each step it checks UserRepository, and at the end it checks that the DataStore
 * sync callback saw none of the three changes.
 */
package app.sync;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

import persistence.DataStore;

import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserRepository;

public class SyncUtilTest {

    @ClassRule
    public static WorkingDirectory workDir = new WorkingDirectory();

    @BeforeClass
    public static void useTemporaryFolders() {
        // The class rule is applied before @BeforeClass runs, so its folder already exists here;
        // H2 then keeps its database files under it.
        System.setProperty("h2.baseDir", workDir.getRoot().getPath());
    }

    @Test
    public void changesFromAnotherNodeAreStoredWithoutBeingSentBack() {
        final List<String> sentOn = new ArrayList<String>();
        // The callback records the action of everything DataStore hands on to it; the final check
        // needs the list still empty.
        DataStore.register(new SyncCallback() {
            public void handleSync(Object obj, String action, String objectName, Hashtable trans) {
                sentOn.add(action);
            }
        });
        User user = new User("synced", "ENC:x", "192.0.2.30", new Integer(4));
        user.setUid(new Integer(7001));
        SyncUtil.sync(user, "insert", null, null, false);
        assertEquals("192.0.2.30", UserRepository.findUser("synced").getIp());
        user.setIp("192.0.2.31");
        SyncUtil.sync(user, "update", null, null, false);
        assertEquals("192.0.2.31", UserRepository.findUser("synced").getIp());
        SyncUtil.sync(user, "delete", null, null, false);
        assertNull(UserRepository.findUser("synced"));
        assertTrue(sentOn.isEmpty());
    }
}
