/*
 * Exercises the server's user storage against an H2 database kept in a temporary folder. It covers
 * inserting, finding, updating, saving and deleting User rows through DataStore and
 * UserRepository, handing out unique ids from IdAllocator, choosing free addresses from IpPool,
 * and paging a user query through Paginator. Every test starts from an empty User table because
 * the @Before method deletes whatever the repository returns. The store helper gives each new user
 * a freshly allocated uid before inserting it.
 */
package com.elviro.vpn.server;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

import persistence.DataStore;
import app.data.Database;
import app.data.HqlQuery;
import app.paging.Paginator;
import app.sync.SyncCallback;

import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.User;

public class UserStoreTest {

    @ClassRule
    public static WorkingDirectory workDir = new WorkingDirectory();

    @BeforeClass
    public static void useTemporaryFolders() {
        // Set before any test opens a connection, so H2 resolves its database files under the
        // rule's temporary root rather than the real working directory.
        System.setProperty("h2.baseDir", workDir.getRoot().getPath());
    }

    @Before
    public void removeAllUsers() {
        // Deleting every row through DataStore keeps each test independent of rows left by the one
        // before, so the table is empty when a test body starts.
        for (User user : UserRepository.getAllUsers()) {
            DataStore.delete(user);
        }
    }

    private static User store(String name, String ip) throws Exception {
        User user = new User(name, "pw", ip, new Integer(4));
        // allocate returns an array of the requested number of ids; asking for 1 and taking
        // element 0 gives a uid that no earlier call has returned.
        user.setUid(new Integer(IdAllocator.allocate(Database.getConnection(), "User", "id", 1)[0]));
        DataStore.insert(user);
        return user;
    }

    @Test
    public void usersAreCreatedFoundChangedAndDeleted() throws Exception {
        final List<String> actions = new ArrayList<String>();
        // The callback records every DataStore action as action:username, so the final assertion
        // checks both which operations ran and their order.
        DataStore.register(new SyncCallback() {
            public void handleSync(Object obj, String action, String objectName, Hashtable trans) {
                actions.add(action + ":" + ((User) obj).getUsername());
            }
        });
        User alice = store("alice", "192.0.2.10");
        assertEquals("192.0.2.10", UserRepository.findUser("alice").getIp());
        assertNull(UserRepository.findUser("bob"));

        alice.setEmail("alice@example.org");
        DataStore.update(alice);
        assertEquals("alice@example.org", UserRepository.findUser("alice").getEmail());

        // save overwrites a stored account (the login handler re-saves found users)
        User found = UserRepository.findUser("alice");
        found.setPassword("ENC:x");
        DataStore.save(found);
        assertEquals("ENC:x", UserRepository.findUser("alice").getPassword());
        // save replaced the stored row instead of adding a second one, so there is still exactly
        // one user.
        assertEquals(1, UserRepository.getAllUsers().size());

        DataStore.delete(found);
        assertNull(UserRepository.findUser("alice"));
        assertEquals("[insert:alice, update:alice, save:alice, delete:alice]", actions.toString());
    }

    @Test
    public void idsAreNeverGivenTwice() throws Exception {
        Set<Integer> ids = new HashSet<Integer>();
        for (int id : IdAllocator.allocate(Database.getConnection(), "User", "id", 3)) {
            ids.add(id);
        }
        ids.add(IdAllocator.allocate(Database.getConnection(), "User", "id", 1)[0]);
        // Three ids from one call plus one from a second call must all differ; any repeat would
        // shrink the set below 4.
        assertEquals(4, ids.size());
    }

    @Test
    public void ipPoolSkipsTheServerAndTakenAddresses() throws Exception {
        ConfigManager.setValue("localVirtualAddress", "192.0.2.1");
        ConfigManager.setValue("virtualNetworkMask", "255.255.255.248");
        store("a", "192.0.2.2");
        store("b", "192.0.2.4");
        assertEquals("192.0.2.3", IpPool.getInstance().nextAddress());
        store("c", "192.0.2.3");
        store("d", "192.0.2.5");
        assertEquals("192.0.2.6", IpPool.getInstance().nextAddress());
        store("e", "192.0.2.6");
        assertNull(IpPool.getInstance().nextAddress());
    }

    @Test
    public void userTablePagesAndSortsByTheClickedColumn() throws Exception {
        store("carol", "192.0.2.20");
        store("alice", "192.0.2.21");
        store("bob", "192.0.2.22");
        // Rows are inserted as carol, alice, bob with rising uids, so uid descending gives bob,
        // alice, carol. At 2 rows a page that makes 2 pages, with bob heading page 1 and carol
        // alone on page 2.
        HqlQuery query = new HqlQuery("from User user ", "order by  user.uid desc", null);
        Paginator pager = new Paginator(query, 2);
        assertEquals(2, pager.getPageCount());
        assertEquals("bob", ((User) pager.queryPage(1).get(0)).getUsername());
        assertEquals("carol", ((User) pager.queryPage(2).get(0)).getUsername());

        // Making the username column visible re-sorts by it, so the order becomes alice, bob,
        // carol and page 2 holds only carol.
        query.onVisibilityChanged("user.username", true);
        assertEquals("alice", ((User) pager.queryPage(1).get(0)).getUsername());
        assertEquals(1, pager.queryPage(2).size());
        // "prev" on the first page asks for page 0, which stays on page 1
        assertEquals("alice", ((User) pager.queryPage(0).get(0)).getUsername());
        assertEquals(1, pager.getCurrentPage());
    }
}
