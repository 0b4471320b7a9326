/*
 * Declares the block-cipher operations that AesCryptor implements: AES-CBC encryption and
 * decryption of a whole array or a range, general forms that take a transformation name, and a
 * check that a cached cipher matches a mode, transformation and key.
 */
package app.ike;

public interface Cryptor {


    public byte[] encryptAesCbc(byte[] key, byte[] data, byte[] iv);

    public boolean isCipherReady(int mode, String cipherName, byte[] key);

    public byte[] encryptWithCipher( String cipherName,byte[] key, byte[] data,byte[] iv);

    public byte[] decryptAesCbc(byte[] key, byte[] data, byte[] iv);
    
    public byte[] decryptAesCbcRange(byte[] key, byte[] data, int offset, int length, byte[] iv);

    public byte[] decryptWithCipherFull(String cipherName, byte[] key, byte[] data, byte[] iv);
    
    public byte[] decryptWithCipher(String cipherName, byte[] key, byte[] data, int offset, int length, byte[] iv);

}
