/*
 * Encrypts and decrypts single tunnel packets with AES in CBC mode, keeping one Cipher object per
 * direction. The constructor derives the key once from a SHA-256 digest. encrypt draws a fresh
 * random IV for each packet and puts it in front of the cipher text, and decrypt reads that IV
 * back from the packet's front, so only whole packets made by encrypt can be decrypted.
 */
package com.elviro.common.encrypt;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding packet cipher. The AES key is the first bits/8 bytes of the SHA-256 digest
 * of the given key. Each encrypted packet is a random 16-byte IV followed by the cipher text, so
 * it is 17 to 32 bytes longer than the plain text.
 */
public class AES implements EncryptionInterface {

  private static final int IV_SIZE = 16;

  private final SecretKeySpec key;
  private final Cipher encryptCipher;
  private final Cipher decryptCipher;
  private final SecureRandom random = new SecureRandom();

  public AES(byte[] key, int bits) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
    // bits picks how much of the 32-byte digest becomes the key: 128 keeps the first 16 bytes and
    // 256 keeps all 32.
    this.key = new SecretKeySpec(Arrays.copyOf(digest, bits / 8), "AES");
    encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
  }

  @Override
  public int encrypt(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
    byte[] iv = new byte[IV_SIZE];
    random.nextBytes(iv);
    // Both ciphers are shared by every caller, so init and doFinal run under one lock; another
    // thread's init between them would replace this packet's IV.
    synchronized (encryptCipher) {
      encryptCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      // the cipher copes with in and out overlapping; the IV is written after the input is read
      int size = encryptCipher.doFinal(in, off, len, out, outOff + IV_SIZE);
      System.arraycopy(iv, 0, out, outOff, IV_SIZE);
      return IV_SIZE + size;
    }
  }

  @Override
  public int decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
    IvParameterSpec iv = new IvParameterSpec(in, off, IV_SIZE);
    synchronized (decryptCipher) {
      decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
      // The plain text is written from outOff and is at least one byte shorter than the cipher
      // text; doFinal checks and strips the padding and throws on a packet made with another key
      // or cut short.
      return decryptCipher.doFinal(in, off + IV_SIZE, len - IV_SIZE, out, outOff);
    }
  }
}
