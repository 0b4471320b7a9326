package app.cli;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import persistence.DataStore;

import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserRepository;

/**
 * The CLI's user commands on the user store. UserCommand is reached by name: it compiles once the
 * VPN engine's PeerInfo is in the build, and these tests are skipped until then.
 */
public class UserCommandTest {

    @ClassRule
    public static TemporaryFolder workDir = new TemporaryFolder();
    private static String userDir;
    private static Class<?> type;
    private static Object commands;

    @BeforeClass
    public static void useTemporaryFoldersAndTheCommands() throws Exception {
        try {
            type = Class.forName("app.cli.UserCommand");
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(e);
        }
        commands = type.getMethod("getInstance").invoke(null);
        System.setProperty("h2.baseDir", workDir.getRoot().getPath());
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", workDir.getRoot().getPath());
        ConfigManager.reloadConfig();
    }

    @AfterClass
    public static void restoreWorkingDirectory() {
        if (userDir != null) {
            System.setProperty("user.dir", userDir);
        }
    }

    @Before
    public void removeAllUsers() {
        for (User user : UserRepository.getAllUsers()) {
            DataStore.delete(user);
        }
    }

    private static String run(String method, String line) throws Exception {
        return type.getMethod(method, String.class).invoke(commands, line).toString();
    }

    @Test
    public void usersAreCreatedQueriedModifiedAndDeleted() throws Exception {
        ConfigManager.setValue("localVirtualAddress", "192.0.2.1");
        assertEquals("Created the user:alice", run("createUser", "createuser -u alice -p pw1 -e alice@example.org -m 555"));
        User alice = UserRepository.findUser("alice");
        assertEquals("192.0.2.2", alice.getIp());
        assertEquals("555,null", alice.getDetail());
        assertTrue(alice.getPassword().startsWith("ENC:"));
        String query = run("queryUser", "queryuser -u alice");
        assertTrue(query, query.contains(",ip=192.0.2.2,email=alice@example.org,"));
        assertFalse(query, query.contains("password="));

        assertEquals("Modified the user:alice", run("modifyUser", "modifyuser -u alice -p pw2 -ip 192.0.2.9 -a Main"));
        type.getMethod("setShowPassword", boolean.class).invoke(commands, true);
        try {
            query = run("queryUser", "queryuser -u alice");
        } finally {
            type.getMethod("setShowPassword", boolean.class).invoke(commands, false);
        }
        assertTrue(query, query.contains(",ip=192.0.2.9,email=alice@example.org,address=Main"));
        assertTrue(query, query.endsWith(" -> pw2"));

        assertEquals("Deleted user:alice", run("deleteUser", "deleteuser -u alice"));
        assertNull(UserRepository.findUser("alice"));
    }

    @Test
    public void refusedCommandsChangeNothing() throws Exception {
        String usage = run("createUser", "createuser -u bob");
        assertTrue(usage, usage.startsWith("Missing required option: p\r\nusage: createuser "));
        assertEquals("This name is protected.Please change User Name and try again!", run("createUser", "createuser -u Server -p x"));
        run("createUser", "createuser -u bob -p x");
        assertTrue(run("createUser", "createuser -u bob -p y").startsWith("The name exists!"));
        assertEquals("Can't find the user, the user name is \"carol\"", run("deleteUser", "deleteuser -u carol"));
        assertEquals("Can't find the user, the user name is \"carol\"", run("queryUser", "queryuser -u carol"));
        assertTrue(run("modifyUser", "modifyuser -u carol -p z").startsWith("The user doesn't exist!"));
        assertEquals(1, UserRepository.getAllUsers().size());
    }
}
