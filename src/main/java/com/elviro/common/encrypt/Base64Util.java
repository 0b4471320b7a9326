/*
 * Wraps one commons-codec Base64 codec behind a shared, lazily created instance, turning strings
 * and byte arrays into Base64 text and back. Every conversion method is synchronized on that
 * instance, so all callers of getDefaultInstance() use the codec one at a time.
 */
package com.elviro.common.encrypt;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64加解密
 * 
 */
public class Base64Util {

  /**
   * Base64 codec
   */
  private Base64 codec = new Base64();

  /**
   * Holder idiom: INSTANCE is built the first time getDefaultInstance() touches this class, under
   * the JVM's class-initialization lock.
   */
  private static class Base64Holder {
    public static final Base64Util INSTANCE = new Base64Util();
  }

  public static Base64Util getDefaultInstance() {
    return Base64Holder.INSTANCE;
  }

  /**
   * 将字符串编码为Base64表示<br>
   * <b>该方法是线程安全的</b>
   * 
   * @param str 需要编码的字符串
   * @return 编码后的Base64字符串
   */
  public synchronized String encodeString(String str) {
    // getBytes() uses the platform default charset, so decodeString returns the original text only
    // if it runs under the same charset.
    String encodeStr = codec.encodeToString(str.getBytes());
    return encodeStr;
  }

  /**
   * encode byte to string
   * 
   * @param bt the byte for encode
   * @return the string of encoded
   */
  public synchronized String encodeBytes(byte[] bt) {
    String value = codec.encodeToString(bt);
    // Unlike encodeString, the result is trimmed, so trailing whitespace from the codec is
    // dropped.
    return value.trim();
  }

  /**
   * 将Base64字符串转换成byte数组<br>
   * <b>该方法线程安全
   * 
   * @param hexStr Base64字符串
   * @return 转换成的byte数组
   * @throws IOException
   */
  public synchronized byte[] hashToString(String hexStr) throws IOException {
    byte[] strByte = codec.decode(hexStr);
    return strByte;
  }

  /**
   * 还原字符串<br>
   * 与encodeString()一起使用<br>
   * <b>该方法是线程安全的
   * 
   * @param str Base64字符串
   * @return 解码后的字符串
   * @throws IOException
   */
  public synchronized String decodeString(String str) throws IOException {
    byte[] strByte = codec.decode(str);
    // Decodes with the platform default charset, mirroring encodeString.
    return new String(strByte);
  }

  public static void main(String[] args) {
    System.out.println(Base64Util.getDefaultInstance().encodeBytes("test".getBytes()));
  }

}
