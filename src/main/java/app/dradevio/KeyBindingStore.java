/*
 * Keeps per-user USB key bindings in the properties store at usbstore/bind.properties, and caches
 * a parsed UsbBindInfo for each user name. reload runs at class initialization and on demand, and
 * it replaces the properties and empties the cache. get parses entries lazily into the cache,
 * while save and remove write through to the store and drop the cached entry. importBindings
 * merges another properties file into the store entry by entry and can create missing users. The
 * shared lock is taken only by reload and importBindings.
 */
package app.dradevio;

import app.file.FileUtils;
import app.logging.LogConfig;
import app.settings.HistoryStore;

import com.elviro.vpn.server.UserAdmin;
import com.elviro.vpn.server.UserRepository;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KeyBindingStore
{
    private static Logger LOG = LogConfig.getLogger(KeyBindingStore.class);
    private static HistoryStore store = HistoryStore.forPath("usbstore/bind.properties");
    /**
     * Maps each user name to the string form of its UsbBindInfo, which is parsed by
     * loadFromParams.
     */
    private static Properties bindings = null;
    private static Map<String, UsbBindInfo> keyCache = new HashMap();
    /**
     * True only while importBindings runs; it is reset in its finally block.
     */
    private static boolean importing = false;
    public static Object lock = new Object();
    static
    {
        // Loads the bindings as soon as the class is first used, so bindings is never null for the
        // other methods.
        reload();
    }
    public static void reload() {
        synchronized (lock) {
            store.unload();
            bindings = store.loadProperties();
            // These two keys are not users, so they are dropped and never reach getUsers or get.
            bindings.remove("changedTime");
            bindings.remove("-");
            // Parsed entries from before the reload are discarded, so get parses again from the
            // new properties.
            keyCache.clear();
        }
    }

    public static boolean isImporting() {
        return importing;
    }

    public static void save(UsbBindInfo info) {
        // A null or empty user name is not written to the store, but its cache entry is still
        // removed.
        if ((info.getUserName() != null) && (info.getUserName().length() > 0)) {
            bindings.put(info.getUserName(), info.toString());
            store.save();
        }
        // Dropping the cached object makes the next get parse the string that was just stored.
        keyCache.remove(info.getUserName());
    }

    public static void remove(String userName) {
        keyCache.remove(userName);
        bindings.remove(userName);
        store.save();
    }

    public static UsbBindInfo get(String userName)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("get usb key info for user:" + userName);
        }
        // A cache hit returns the same UsbBindInfo instance each time until save, remove or reload
        // evicts it.
        UsbBindInfo cachedInfo = (UsbBindInfo)keyCache.get(userName);
        if (cachedInfo != null)
            return cachedInfo;
        String params = (String)bindings.get(userName);
        // An unknown user gives null, and nothing is cached for that user.
        if (params == null)
        {
            return null;
        }
        UsbBindInfo info = new UsbBindInfo();
        info.loadFromParams(params);
        ((Map)keyCache).put(userName, info);
        return info;
    }

    public static Enumeration getUsers() {
        return bindings.keys();
    }

    /**
     * Any exception during the import is logged and not rethrown; the finally block clears the
     * importing flag whether the import succeeds or fails.
     */
    public static void importBindings(String path, boolean autoCreate)
            throws Exception
    {
        synchronized (lock) {
            try {
                importing = true;
                HistoryStore.unregister(path);
                HistoryStore inputStore = HistoryStore.forPath(path);
                inputStore.setAbsolute(true);
                Properties inputProperties = inputStore.loadProperties();
                Enumeration _enum = inputProperties.keys();
                while (_enum.hasMoreElements()) {
                    String userName = _enum.nextElement().toString();
                    // The changedTime key is skipped silently; an empty name or a name starting
                    // with "-" is skipped with a warning.
                    if (userName.equals("changedTime"))
                        continue;
                    if ((userName.equals("")) || (userName.startsWith("-")))
                    {
                        LOG.warn("Import usb dongle bind information error. The user name is empty.");
                    }
                    else
                    {
                        String info = (String)inputProperties.get(userName);
                        UsbBindInfo ki = null;
                        if (info == null) {
                            LOG.warn("Import usb dongle bind information error. User name:" + userName);
                        } else {
                            UsbBindInfo bind = new UsbBindInfo();
                            bind.loadFromParams(info);
                            // Each imported binding is stored and the store is saved once per
                            // entry, so an import that fails partway keeps the entries already
                            // saved.
                            save(bind);
                            // a binding without a token key gives no initial password, so no user is made for it
                            if (autoCreate && bind.getTokenKey() != null)
                                if (UserRepository.findUser(userName) == null) {
                                    Properties userProps = new Properties();
                                    userProps.put("username", userName);
                                    // the initial password is the last six characters of the token key
                                    String password = bind.getTokenKey();
                                    // A token key of at most six characters is used
                                    // whole, e.g. "abc12" stays "abc12". A longer key keeps its
                                    // last six characters: "k9x4abcdef" becomes "abcdef".
                                    if (password.length() <= 6)
                                    {
                                        userProps.put("password", password);
                                    }
                                    else
                                    {
                                        userProps.put("password", password.substring(password.length() - 6));
                                    }
                                    UserAdmin.getInstance().addUser(userProps, false);
                                }
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.error(ex, ex);
            }
            finally {
                importing = false;
            }
        }
    }

    /**
     * The stored file is copied byte for byte, including its changedTime entry.
     */
    public static void exportBindings(String path) throws Exception {
        FileUtils.copyFile("usbstore/bind.properties", path);
    }
}
