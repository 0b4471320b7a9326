/*
 * Checks that PasswordEncryptor round-trips a non-ASCII password, that decryptIfPrefixed decrypts
 * only text after the ENC: prefix and returns other text as is, and that input which is not its
 * ciphertext gives null.
 */
package com.elviro.common.encrypt;

import static org.junit.Assert.*;

import org.junit.Test;

public class PasswordEncryptorTest {

    @Test
    public void encryptedPasswordDecryptsBackAndOnlyPrefixedOnesAreDecrypted() {
        PasswordEncryptor enc = PasswordEncryptor.getInstance();
        String secret = enc.encrypt("s3cret-\u00e9");
        assertNotNull(secret);
        assertNotEquals("s3cret-\u00e9", secret);
        assertEquals("s3cret-\u00e9", enc.decrypt(secret));
        assertEquals("s3cret-\u00e9", enc.decryptIfPrefixed("ENC:" + secret));
        assertEquals("plain", enc.decryptIfPrefixed("plain"));
        // Input that is not one of its ciphertexts yields null rather than an exception.
        assertNull(enc.decrypt("bm90IGEgY2lwaGVy"));
        // a text whose padding fails leaves the next ones readable
        assertNull(enc.decrypt("AAAAAAAAAAAAAAAAAAAAAA=="));
        assertEquals("s3cret-\u00e9", enc.decrypt(secret));
    }
}
