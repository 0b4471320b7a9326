package com.elviro.common.encrypt;

import com.sun.crypto.provider.SunJCE;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 加密解密工具，加密成功后返回字符串的16进制表示
 * 
 */
public class CipherUtil {

  // 支持的加密类型
  /**
   * DES
   */
  public final static String DES = "DES";

  /**
   * Triple DES
   */
  public final static String DESEDE = "DESede";

  /**
   * Blowfish
   */
  public final static String BLOWFISH = "BlowFish";
  private static SecretKey key = null;

  /**
   * 加密一串字符串
   * 
   * @param algorithm 使用的加密算法
   * @param plainText 未加密的文本
   * @return 加密后的byte数组
   * @throws CipherException
   */
  public static byte[] encryptWithNewKey(String plainText, String algorithm)
      throws CipherException {
    try {
      // Load a cipher engine from SunJCE
      Security.addProvider(new SunJCE());

      // Generate a secret key
      KeyGenerator kg = KeyGenerator.getInstance(algorithm);
      key = kg.generateKey();

      byte[] ciphertext = encrypt(plainText, key, algorithm);
      return ciphertext;
    } catch (Exception e) {
      throw new CipherException(e);
    }
  }

  /**
   * 使用特定的算法加密
   * 
   * @param plainText 未加密的文本
   * @param key 密钥
   * @param algorithm 加密算法
   * @return 加密后的byte数组
   * @throws CipherException
   */
  public static byte[] encrypt(String plainText, SecretKey key, String algorithm)
      throws CipherException {
    try {
      // Load a cipher engine from SunJCE
      Security.addProvider(new SunJCE());
      Cipher cipher = Cipher.getInstance(algorithm);

      // Initialize the cipher for encryption
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // Encrypt the cleartext
      byte[] ciphertext = cipher.doFinal(plainText.getBytes());
      return ciphertext;
    } catch (Exception e) {
      throw new CipherException(e);
    }
  }

  /**
   * 使用DES加密
   * 
   * @param plainText 未加密的文本
   * @return 加密后的byte数组
   * @throws CipherException
   */
  public static byte[] encryptDes(String plainText) throws CipherException {
    return encryptWithNewKey(plainText, DES);
  }

  /**
   * 使用DES加密
   * 
   * @param plainText 未加密的文本
   * @param key 指定密钥
   * @return 加密后的byte数组
   * @throws CipherException
   */
  public static byte[] encryptDesWithKey(String plainText, SecretKey key) throws CipherException {
    return encrypt(plainText, key, DES);
  }

  /**
   * 使用3DES加密
   * 
   * @param plainText 未加密的文本
   * @return 加密后的byte数组
   * @throws CipherException
   */
  public static byte[] encryptDesede(String plainText) throws CipherException {
    return encryptWithNewKey(plainText, DESEDE);
  }

  /**
   * 使用BlowFish加密
   * 
   * @param plainText 未加密的文本
   * @return 加密后的byte数组
   * @throws CipherException
   */
  public static byte[] encryptBlowfish(String plainText) throws CipherException {
    return encryptWithNewKey(plainText, BLOWFISH);
  }

  /**
   * 使用指定的算法加密
   * 
   * @param plainText 未加密的文本
   * @param algorithm 加密算法
   * @return 加密后byte的数组的16进制表示
   */
  public static String encryptToHex(String plainText, String algorithm) {
    try {
      return HexUtil.toHex(encryptWithNewKey(plainText, algorithm));
    } catch (CipherException e) {
      return null;
    }
  }

  /**
   * 使用DES加密
   * 
   * @param plainText 未加密的文本
   * @return 加密后byte数组的16进制表示
   */
  public static String encryptDesToHex(String plainText) {
    return encryptToHex(plainText, DES);
  }

  /**
   * 使用3DES加密
   * 
   * @param plainText 未加密的文本
   * @return 加密后byte数组的16进制表示
   */
  public static String encryptDesedeToHex(String plainText) {
    return encryptToHex(plainText, DESEDE);
  }

  /**
   * 使用BlowFish加密
   * 
   * @param plainText 未加密的文本
   * @return 加密后byte数组的16进制表示
   */
  public static String encryptBlowfishToHex(String plainText) {
    return encryptToHex(plainText, BLOWFISH);
  }

  /**
   * 解密byte数组
   * 
   * @param cipherByteArray 加密后的byte数组
   * @param key 密钥，需要与加密时使用的密钥一致
   * @param algorithm 解密使用的算法，需要与加密时使用的算法一致
   * @return 解密后的byte数组
   * @throws CipherException
   */
  public static byte[] decrypt(byte[] cipherByteArray, SecretKey key, String algorithm)
      throws CipherException {
    try {
      Security.addProvider(new SunJCE());
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] cipherText = cipher.doFinal(cipherByteArray);
      return cipherText;
    } catch (Exception e) {
      throw new CipherException(e);
    }
  }

  /**
   * 使用指定的算法解密byte数组<br>
   * 
   * <pre>
   * <b>该方法与之前使用的密钥紧密相关，即 不能再实例化对象的情况下使用次方法。</b><br>
   * 这是因为实例化的时候，生成的密钥为空。
   * </pre>
   * 
   * @param cipherByteArray 需要解密的byte数组
   * @param algorithm 解密使用的算法名称，需要与解密时使用的算法保持一致
   * @return 解密结果
   * @throws CipherException
   */
  public static byte[] decryptWithAlgorithm(byte[] cipherByteArray, String algorithm)
      throws CipherException {
    return decrypt(cipherByteArray, key, algorithm);
  }

  /**
   * 使用DES，指定密钥进行解密
   * 
   * @param cipherByteArray 加密后的byte数组
   * @param key 加密时使用的密钥
   * @return 解密后的byte数组
   * @throws CipherException
   */
  public static byte[] decryptDesWithKey(byte[] cipherByteArray, SecretKey key)
      throws CipherException {
    return decrypt(cipherByteArray, key, DES);
  }

  /**
   * 使用DES解密<br>
   * <b>该方法与之前使用的密钥紧密相关</b>
   * 
   * @param cipherByteArray 加密后的byte数组
   * @return 解密后的byte数组
   * @throws CipherException
   */
  public static byte[] decryptDes(byte[] cipherByteArray) throws CipherException {
    return decryptWithAlgorithm(cipherByteArray, DES);
  }

  /**
   * 使用指定密钥解密3DES
   * 
   * @param cipherByteArray 加密后的byte数组
   * @param key 加密时使用的密钥
   * @return 解密后的byte数组
   * @throws CipherException
   */
  public static byte[] decryptDesedeWithKey(byte[] cipherByteArray, SecretKey key)
      throws CipherException {
    return decrypt(cipherByteArray, key, DESEDE);
  }

  /**
   * 使用3DES解密
   * 
   * @param cipherByteArray 加密后的byte数组
   * @return 解密后的byte数组
   * @throws CipherException
   */
  public static byte[] decryptDesede(byte[] cipherByteArray) throws CipherException {

    return decryptWithAlgorithm(cipherByteArray, DESEDE);
  }

  /**
   * 使用指定的密钥，BlowFish解密
   * 
   * @param cipherByteArray 加密后的byte数组
   * @param key 加密时使用的密钥
   * @return 解密后的byte数组
   * @throws CipherException
   */
  public static byte[] decryptBlowfishWithKey(byte[] cipherByteArray, SecretKey key)
      throws CipherException {
    return decrypt(cipherByteArray, key, BLOWFISH);
  }

  /**
   * 使用BlowFish解密
   * 
   * @param cipherByteArray 加密后的byte数组
   * @return 解密后的byte数组
   * @throws CipherException
   */
  public static byte[] decryptBlowfish(byte[] cipherByteArray) throws CipherException {
    return decryptWithAlgorithm(cipherByteArray, BLOWFISH);
  }

  /**
   * 解密byte数组
   * 
   * @param cipherByteArray 加密后的byte数组
   * @param key 加密时使用的密钥
   * @param algorithm 加密时使用的算法
   * @return 解密后的byte数组字符串的16进制表示
   */
  public static String decryptToString(byte[] cipherByteArray, SecretKey key, String algorithm) {
    try {
      return HexUtil.toHex(decrypt(cipherByteArray, key, algorithm));
    } catch (CipherException e) {
      return null;
    }
  }

  /**
   * 使用指定的算法解密byte数组<br>
   * <b>该方法与之前使用的密钥紧密相关，即 不能再实例化对象的情况下使用次方法。</b><br>
   * 这是因为实例化的时候，生成的密钥为空。
   * 
   * @param cipherByteArray 加密后的byte数组
   * @param algorithm 加密时使用的算法
   * @return 解密后byte数组字符串的16进制表示
   */
  public static String decryptToStringWithAlgorithm(byte[] cipherByteArray, String algorithm) {
    return decryptToString(cipherByteArray, key, algorithm);
  }

  /**
   * 使用指定的算法解密字符串
   * 
   * @param cipher 16进制的加密后的字符串
   * @param algorithm 加密时使用的算法
   * @return 解密后的字符串的16进制表示
   */
  public static String decryptText(String cipher, String algorithm) {
    return decryptToStringWithAlgorithm(HexUtil.fromHex(cipher), algorithm);
  }

  /**
   * Decrypts the given byte[].
   * 
   * @param cipherByteArray The encrypted byte[] to decrypt.
   * @return The hex form of the decrypted bytes. Returns <code>null</code>, if an error occurs.
   */
  public static String decryptDesToString(byte[] cipherByteArray) {
    return decryptToStringWithAlgorithm(cipherByteArray, DES);
  }

  /**
   * Decrypts the given text.
   * 
   * @param cipher The encrypted String to decrypt.
   * @return The hex form of the decrypted bytes. Returns <code>null</code>, if an error occurs.
   */
  public static String decryptDesText(String cipher) {
    return decryptText(cipher, DES);
  }

  /**
   * Decrypts the given byte[].
   * 
   * @param cipherByteArray The encrypted byte[] to decrypt.
   * @return The hex form of the decrypted bytes. Returns <code>null</code>, if an error occurs.
   */
  public static String decryptDesedeToString(byte[] cipherByteArray) {
    return decryptToStringWithAlgorithm(cipherByteArray, DESEDE);
  }

  /**
   * Decrypts the given text.
   * 
   * @param cipher The encrypted String to decrypt.
   * @return The hex form of the decrypted bytes. Returns <code>null</code>, if an error occurs.
   */
  public static String decryptDesedeText(String cipher) {
    return decryptText(cipher, DESEDE);
  }

  /**
   * Decrypts the given byte[].
   * 
   * @param cipherByteArray The encrypted byte[] to decrypt.
   * @return The hex form of the decrypted bytes. Returns <code>null</code>, if an error occurs.
   */
  public static String decryptBlowfishToString(byte[] cipherByteArray) {
    return decryptToStringWithAlgorithm(cipherByteArray, BLOWFISH);
  }

  /**
   * Decrypts the given text.
   * 
   * @param cipher The encrypted String to decrypt.
   * @return The hex form of the decrypted bytes. Returns <code>null</code>, if an error occurs.
   */
  public static String decryptBlowfishText(String cipher) {
    return decryptText(cipher, BLOWFISH);
  }

  /**
   * 写密钥到指定的文件路径
   * 
   * @param keyFile 文件路径
   * @return 如果成功返回true否则false
   */
  public static boolean saveKey(String keyFile) {
    return writeObject(keyFile, key);
  }

  /**
   * 将指定的对象存储到指定的文件路径名
   * 
   * @param objectFile
   * @param o
   * @return 如果成功返回true否则false
   */
  public static boolean writeObject(String objectFile, Object o) {
    try {
      ObjectOutputStream objectWriter =
          new ObjectOutputStream(new FileOutputStream(objectFile));
      objectWriter.writeObject(o);
      objectWriter.close();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * 将指定的密钥输出到指定的文件
   * 
   * @param keyFile 指定的文件路径名
   * @param kString 指定的密钥
   * @return 如果成功返回true否则false
   */
  public static boolean saveKey(String keyFile, SecretKey kString) {
    key = kString;
    return saveKey(keyFile);
  }

  /**
   * 装载密钥<br>
   * 
   * <pre>
   * <b>注意：该方法影响指定的密钥，如果不想改变密钥，则需要指定使用key之前保存当前密钥</b>
   * </pre>
   * 
   * @param keyFile 密钥文件
   * @return 如果成功返回true否则false
   */
  public static boolean loadKey(String keyFile) {
    key = readKey(keyFile);
    return null != key;
  }

  public static SecretKey readKey(String keyFile) {
    SecretKey keyTemp = null;
    try {
      InputStream is = new FileInputStream(keyFile);
      keyTemp = readKey(is);
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return keyTemp;
  }

  /**
   * 装载一个对象
   * 
   * @param objectFile 对象文件路径名
   * @return 成功返回指定读取的个对象，否则返回null
   */
  public static Object readObject3(String objectFile) {
    Object oTemp = null;
    try {
      InputStream is = new FileInputStream(objectFile);
      oTemp = readObject2(is);
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return oTemp;
  }

  public static SecretKey readKey(InputStream fis) {
    SecretKey keyTemp = null;
    try {
      keyTemp = (SecretKey) readObject2(fis);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return keyTemp;
  }

  public static Object readObject2(InputStream fis) {
    try {
      ObjectInputStream keyReader = new ObjectInputStream(fis);
      return keyReader.readObject();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 获取当前密钥
   * 
   * @return 当期密钥
   */
  public static SecretKey getKey() {
    return key;
  }

  /**
   * 设置密钥
   * 
   * @param kString 需要设置的密钥
   */
  public static void setKey(SecretKey kString) {
    key = kString;
  }

}
