/*
 * Encrypts and decrypts short strings, such as configured passwords, with a password-based DES
 * cipher (PBEWithMD5AndDES) and carries the ciphertext as Base64 text. The single instance is
 * built on the first getInstance() call from a fixed password. It holds an encrypt cipher and a
 * decrypt cipher, both initialized with the same derived key, salt and iteration count.
 * decryptIfPrefixed lets callers pass a value that is either plain text or ciphertext marked with
 * "ENC:".
 */
package com.elviro.common.encrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 密码加解密
 * 
 */
public class PasswordEncryptor {

  /**
   * Cipher objects carry state between calls, so encrypt and decrypt are synchronized on the
   * instance that owns these two.
   */
  Cipher encryptCipher, decryptCipher;

  SecretKey key;

  PBEParameterSpec paramSpec;

  /**
   * The salt and iteration count feed both the key spec and the parameter spec; changing either
   * makes earlier ciphertext undecryptable.
   */
  final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0};

  // Iteration count
  int ITERATIONS = 19;

  /**
   * Private, so the only instance is the one EncryptorHolder builds.
   */
  private PasswordEncryptor(String password) {

    try {
      /** 1、创建密钥 **/
      PBEKeySpec pbeKeySpec;
      SecretKeyFactory keyFac;
      pbeKeySpec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS);
      keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      key = keyFac.generateSecret(pbeKeySpec);

      /** 2、创建密码器 **/
      encryptCipher = Cipher.getInstance(key.getAlgorithm());
      decryptCipher = Cipher.getInstance(key.getAlgorithm());

      paramSpec = new PBEParameterSpec(SALT, ITERATIONS);
      /** 3、初始化密码器 **/
      encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
      // Both ciphers are initialized here once, with the same parameters that decrypt reuses when
      // it initializes again.
      decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
    } catch (InvalidAlgorithmParameterException e) {
    } catch (InvalidKeySpecException e) {
    } catch (NoSuchPaddingException e) {
    } catch (NoSuchAlgorithmException e) {
    } catch (InvalidKeyException e) {
    }

  }

  public synchronized String encrypt(String str) {
    try {
      /** 4、使用密码加密明文，取得密文 **/
      byte[] utf8 = str.getBytes("UTF8");
      // After doFinal a Cipher returns to its initialized state, so the same encryptCipher serves
      // the next call.
      byte[] enc = encryptCipher.doFinal(utf8);
      // encodeBytes trims its output; decrypt reverses this step with hashToString.
      return Base64Util.getDefaultInstance().encodeBytes(enc);
    } catch (BadPaddingException e) {
    } catch (IllegalBlockSizeException e) {
    } catch (UnsupportedEncodingException e) {
    } catch (IOException e) {
    }
    // null stands for any encoding or cipher failure.
    return null;
  }

  /**
   * <p>
   * 解密，使用<code>synchronized</code>修饰
   * </p>
   * 
   * @param str Base64形式的密文
   * @return 原文，失败时返回null
   */
  public synchronized String decrypt(String str) {
    try {
      /** 4、使用密码解密明文，从密文取得原文 **/
      byte[] dec = Base64Util.getDefaultInstance().hashToString(str);
      // A failed doFinal leaves the cipher in its chaining state: set it up again each time, or
      // one wrong text makes every later decryption fail.
      decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
      byte[] utf8 = decryptCipher.doFinal(dec);
      return new String(utf8, "UTF8");
    } catch (BadPaddingException e) {
    } catch (IllegalBlockSizeException e) {
    } catch (UnsupportedEncodingException e) {
    } catch (IOException e) {
    } catch (InvalidKeyException e) {
    } catch (InvalidAlgorithmParameterException e) {
    }
    // null when the text is not valid ciphertext for this key, or on any other listed failure.
    return null;
  }

  /**
   * 
   * <p>
   * 如果密码以ENC:开头则解密，否则原样返回
   * </p>
   */
  public String decryptIfPrefixed(String password) {
    // 密码以ENC:开头，即密文密码
    if (password.startsWith("ENC:")) {
      // "ENC:" is four characters, so substring(4) leaves only the Base64 ciphertext; "ENC:xyz"
      // decrypts "xyz". Decryption goes through the singleton, not this, and a failed decryption
      // returns null instead of the input.
      String pm = getInstance().decrypt(password.substring(4));
      password = pm;
    }
    return password;
  }

  /**
   * 
   * <p>
   * 使用单例模式
   * </p>
   */
  private static class EncryptorHolder {
    /**
     * Built once, on the first getInstance() call, under the class-initialization lock; every
     * caller then shares its two ciphers.
     */
    public static final PasswordEncryptor INSTANCE = new PasswordEncryptor(
        "CHANGE_ME");
  }

  public static PasswordEncryptor getInstance() {
    return EncryptorHolder.INSTANCE;
  }

  public static void main(String[] args) {
    // Only forces the singleton to be created.
    getInstance();
  }
}
