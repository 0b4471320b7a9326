/*
 * Singleton user lookup with two sources. In debug mode each call is delegated to the handler from
 * L2tpAdapter. Otherwise values are read from the configuration NetworkSettings loads, under the
 * keys user.<name>.password and user.<name>.ip.
 */
package app.user;

import com.elviro.common.NetworkSettings;
import net.milenex.L2tpAdapter;

public class UserStore implements UserLookup {
    private static UserStore instance = new UserStore();

    public static UserStore getInstance() {
        return instance;
    }

    private UserStore() {
    }

    @Override
    public boolean checkPassword(String name, String password) {

        if (NetworkSettings.isDebugMode()) {
            return L2tpAdapter.getInstance().getHandler().checkPassword(name, password);
        } else {
            String stored = NetworkSettings.loadConfiguration().getStringOr("user." + name + ".password", null);
            // A missing password entry yields false, even when the given password is null.
            return stored != null && stored.equals(password);
        }
    }

    @Override
    public String getIp(String name) {
        if (NetworkSettings.isDebugMode()) {
            return L2tpAdapter.getInstance().getHandler().getIp(name);
        } else {
            // Unlike the password, a missing ip entry falls back to a fixed default rather than
            // null.
            return NetworkSettings.loadConfiguration().getStringOr("user." + name + ".ip", "192.168.137.2");
        }
    }

    @Override
    public String getPassword(String name) {
        if (NetworkSettings.isDebugMode()) {
            return L2tpAdapter.getInstance().getHandler().getPassword(name);
        } else {
            return NetworkSettings.loadConfiguration().getStringOr("user." + name + ".password", null);
        }
    }

}
