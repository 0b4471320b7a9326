/*
 * Encrypts and decrypts byte arrays with javax.crypto block ciphers (AES/CBC with no padding
 * unless a transformation name is given) and keeps one cached Cipher and key per direction. Each
 * encrypt or decrypt call first asks isCipherReady whether the cached cipher for that mode was
 * built from the same key bytes and transformation. If not, it rebuilds the key spec and Cipher
 * and records a clone of the key. It then inits the cipher with the call's IV. The cache lives in
 * the instance, and getInstance hands every caller the same 32-byte-key instance.
 */
package app.ike;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.elviro.common.ByteUtils;

public class AesCryptor implements Cryptor {

    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;
    private SecretKeySpec encryptKey = null;
    private SecretKeySpec decryptKey = null;
    private String cipherName = null;
    private byte[] encryptKeyBytes = null;
    private byte[] decryptKeyBytes = null;

    /**
     * Length in bytes of the AES key built from the caller's key; shorter keys are zero-filled up
     * to it, so 32 always yields an AES-256 key whatever the caller passes.
     */
    private int keySize = 32;

    private static Cryptor defaultInstance = new AesCryptor(32);

    public AesCryptor(int keySize) {
        this.keySize = keySize;
    }

    public byte[] encryptAesCbc(byte[] key, byte[] data, byte[] iv) {
        return this.encryptWithCipher("AES/CBC/Nopadding", key, data, iv);

    }

    /**
     * Any mode other than ENCRYPT_MODE counts as decrypt. getAlgorithm returns the transformation
     * given to Cipher.getInstance, so the check compares full strings such as AES/CBC/Nopadding.
     */
    public boolean isCipherReady(int mode, String name, byte[] key) {

        if (mode == Cipher.ENCRYPT_MODE) {
            if (encryptCipher == null) {
                return false;
            }
        } else {
            if (decryptCipher == null) {
                return false;
            }
        }

        // the cached cipher is reused only when the whole key and the algorithm match
        if (!Arrays.equals(key, mode == Cipher.ENCRYPT_MODE ? encryptKeyBytes : decryptKeyBytes)
                || !(mode == Cipher.ENCRYPT_MODE ? encryptCipher : decryptCipher).getAlgorithm().equals(name)) {
            return false;
        }

        return true;
    }

    public byte[] encryptWithCipher(String cipherName, byte[] key, byte[] data, byte[] iv) {

        try {
            if (!isCipherReady(Cipher.ENCRYPT_MODE, cipherName, key)) {
                // The caller's bytes go at the front; for keySize 32 and a 16-byte key, bytes 16
                // to 31 stay zero. A key longer than keySize throws inside the loop, and the catch
                // returns null.
                byte[] aesKey = new byte[keySize];
                Arrays.fill(aesKey, (byte) 0);
                for (int i = 0; i < key.length; i++) {
                    aesKey[i] = key[i];
                }
                encryptKey = new SecretKeySpec(aesKey, "AES");
                encryptCipher = Cipher.getInstance(cipherName);
                this.cipherName = cipherName;
                encryptKeyBytes = key.clone();

            }

            // Init runs on every call, even with a cached cipher, so each call starts a fresh CBC
            // chain from the given IV. With no padding, data whose length is not a multiple of 16
            // makes doFinal throw, and null is returned.
            encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey, new IvParameterSpec(iv));
            byte[] result = encryptCipher.doFinal(data);
            if (result != null) {
                return result;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

    }

    public byte[] decryptAesCbc(byte[] key, byte[] data, byte[] iv) {
        return this.decryptWithCipherFull("AES/CBC/Nopadding", key, data, iv);

    }
    
    public byte[] decryptAesCbcRange(byte[] key, byte[] data, int offset, int length, byte[] iv) {
        return this.decryptWithCipher("AES/CBC/Nopadding", key, data, offset, length, iv);

    }

    public byte[] decryptWithCipherFull(String cipherName, byte[] key, byte[] data, byte[] iv) {
        // data.length is read here, outside any try, so null data throws instead of returning
        // null.
        return decryptWithCipher(cipherName, key, data, 0, data.length, iv);
        
    }
    
    public byte[] decryptWithCipher(String cipherName, byte[] key, byte[] data, int offset, int length, byte[] iv) {
        try {
            if (!isCipherReady(Cipher.DECRYPT_MODE, cipherName, key)) {
                // key is zero-padded up to keySize bytes
                byte[] aesKey = new byte[keySize];
                Arrays.fill(aesKey, (byte) 0);
                for (int i = 0; i < key.length; i++) {
                    aesKey[i] = key[i];
                }
                decryptKey = new SecretKeySpec(aesKey, "AES");
                decryptCipher = Cipher.getInstance(cipherName);
                this.cipherName = cipherName;
                decryptKeyBytes = key.clone();
            }

            decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey, new IvParameterSpec(iv));
            // Only length bytes from offset are decrypted; the result starts at index 0.
            byte[] result = decryptCipher.doFinal(data,offset, length);
            if (result != null) {
                return result;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Cryptor getInstance() {

        return defaultInstance;

    }
}
