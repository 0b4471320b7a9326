/*
 * Runs UserCommand's create, query, modify and delete commands on whole command lines, and checks
 * both the returned text and UserRepository. The class rule gives all tests one working directory,
 * and h2.baseDir points H2's relative database paths into it. The Before method deletes every
 * stored user, so each test starts empty. UserCommand is a singleton, so its showPassword setting
 * is shared between tests and has to be reset after use.
 */
package app.cli;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

import persistence.DataStore;

import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserRepository;

/**
 * The CLI's user commands on the user store.
 */
public class UserCommandTest {

    @ClassRule
    public static WorkingDirectory workDir = new WorkingDirectory();
    private static UserCommand commands;

    @BeforeClass
    public static void useTemporaryFoldersAndTheCommands() throws Exception {
        commands = UserCommand.getInstance();
        // This is set once, before any test touches the store.
        System.setProperty("h2.baseDir", workDir.getRoot().getPath());
    }

    @Before
    public void removeAllUsers() {
        for (User user : UserRepository.getAllUsers()) {
            DataStore.delete(user);
        }
    }

    @Test
    public void usersAreCreatedQueriedModifiedAndDeleted() throws Exception {
        ConfigManager.setValue("localVirtualAddress", "192.0.2.1");
        assertEquals("Created the user:alice", commands.createUser("createuser -u alice -p pw1 -e alice@example.org -m 555").toString());
        User alice = UserRepository.findUser("alice");
        assertEquals("192.0.2.2", alice.getIp());
        // The -m value comes first in the detail, joined by a comma to a second field that was not
        // given and shows as "null".
        assertEquals("555,null", alice.getDetail());
        // The stored password carries an "ENC:" prefix instead of the text that was typed.
        assertTrue(alice.getPassword().startsWith("ENC:"));
        String query = commands.queryUser("queryuser -u alice").toString();
        assertTrue(query, query.contains(",ip=192.0.2.2,email=alice@example.org,"));
        // By default a query shows no password field.
        assertFalse(query, query.contains("password="));

        assertEquals("Modified the user:alice", commands.modifyUser("modifyuser -u alice -p pw2 -ip 192.0.2.9 -a Main").toString());
        // The finally block turns showing back off even if the query throws, so later queries on
        // the shared instance stay hidden.
        commands.setShowPassword(true);
        try {
            query = commands.queryUser("queryuser -u alice").toString();
        } finally {
            commands.setShowPassword(false);
        }
        assertTrue(query, query.contains(",ip=192.0.2.9,email=alice@example.org,address=Main"));
        // With showing on, the query ends with " -> " and the plain new password. The value stored
        // with "ENC:" is therefore read back as pw2.
        assertTrue(query, query.endsWith(" -> pw2"));

        assertEquals("Deleted user:alice", commands.deleteUser("deleteuser -u alice").toString());
        assertNull(UserRepository.findUser("alice"));
    }

    @Test
    public void refusedCommandsChangeNothing() throws Exception {
        String usage = commands.createUser("createuser -u bob").toString();
        // A missing -p gives the missing option line, a CRLF and the usage text, and creates no
        // user.
        assertTrue(usage, usage.startsWith("Missing required option: p\r\nusage: createuser "));
        // "Server" is a protected name and is refused.
        assertEquals("This name is protected.Please change User Name and try again!", commands.createUser("createuser -u Server -p x").toString());
        commands.createUser("createuser -u bob -p x");
        assertTrue(commands.createUser("createuser -u bob -p y").toString().startsWith("The name exists!"));
        assertEquals("Can't find the user, the user name is \"carol\"", commands.deleteUser("deleteuser -u carol").toString());
        assertEquals("Can't find the user, the user name is \"carol\"", commands.queryUser("queryuser -u carol").toString());
        assertTrue(commands.modifyUser("modifyuser -u carol -p z").toString().startsWith("The user doesn't exist!"));
        // Of all the commands in this test, only the first create of bob left a user behind.
        assertEquals(1, UserRepository.getAllUsers().size());
    }
}
