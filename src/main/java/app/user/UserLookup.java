package app.user;

/**
 * Looks up user passwords and addresses.
 */
public interface UserLookup {

    /**
     * True when the given password matches the one stored for name.
     */
    public boolean checkPassword(String name, String password);

    public String getPassword(String name);

    public String getIp(String name);
}
