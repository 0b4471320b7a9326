/*
 * Checks that PasswordUtil.verifyPassword takes the eight-hex-digit expected password and accepts
 * the MD5 string the client sends for it, bare or after a "v1:" prefix, while refusing the hash of
 * any other password and any other prefix.
 */
package app.jalrero;

import static org.junit.Assert.*;

import org.junit.Test;

import com.elviro.common.encrypt.Md5Hasher;

public class PasswordUtilTest {

    /** The pwd that JalreroClient.updateRecord sends for the password it is given. */
    private static String sent(String password) {
        // The default Md5Hasher instance hashes the password to a string; each assertion below
        // hands verifyPassword this hashed form, not the plain password.
        return Md5Hasher.getDefaultInstance().hashToString(password);
    }

    @Test
    public void serverTakesTheClientsHashOfTheNamePasswordOnly() {
        // the server's expected password: the first 8 hex digits of MD5(user + name)
        String expected = PasswordUtil.encrypt("jalrero" + "demo.jalrero.example");
        assertEquals(8, expected.length());
        assertTrue(PasswordUtil.verifyPassword(sent(expected), expected));
        assertTrue(PasswordUtil.verifyPassword("v1:" + sent(expected), expected));
        assertFalse(PasswordUtil.verifyPassword(sent("wrong"), expected));
        assertFalse(PasswordUtil.verifyPassword("v2:" + sent(expected), expected));
    }
}
