/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and returns it as lowercase hex, printing
 * the digest's Base64 form on the way. main prints sample digests and Base64 encodings and only
 * prints any exceptions.
 */
package com.elviro.common.encrypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 指纹计算
 * 
 */
public class DigestUtil {

  /**
   * Writes two lowercase hex digits per byte, high nibble first. The do-while body runs twice
   * because j++ < 1 is true only on its first test. For example, byte 0xAB gives i = 0xA, so 'a'
   * is appended, then i = 0xB, so 'b' is appended, giving "ab".
   */
  private static String toHex(byte[] bytes) {
    StringBuffer buf = new StringBuffer();
    for (int ii = 0; ii < bytes.length; ii++) {
      // high nibble first, then low nibble
      int i = (bytes[ii] >>> 4) & 0xF;
      int j = 0;
      do {
        if (0 <= i && i <= 9) {
          buf.append((char) ('0' + i));
        } else {
          buf.append((char) ('a' + (i - 10)));
        }
        // The second pass uses the low nibble; the mask removes the sign bits that a negative byte
        // carries after promotion to int.
        i = bytes[ii] & 0x0F;
      } while (j++ < 1);
    }
    return buf.toString();
  }

  /**
   * 使用sha1算法计算一段16进制字符串
   * 
   * @param input 需要计算的输入
   * @return 16进制字符串
   */
  public static String sha1Hex(String input) throws NoSuchAlgorithmException,
      UnsupportedEncodingException {
    MessageDigest sha = MessageDigest.getInstance("SHA-1");
    byte[] buffer = new byte[40];
    sha.update(input.getBytes("UTF-8"));
    buffer = sha.digest();
    // Side effect: every call also prints the Base64 form of the 20-byte digest to standard
    // output.
    System.out.println(Base64Util.getDefaultInstance().encodeBytes(buffer));
    // A 20-byte digest always yields 40 hex characters.
    return toHex(buffer);
  }

  public static void main(String[] args) {
    try {
      String ret = DigestUtil.sha1Hex("The quick brown fox jumps over the lazy dog");
      String ret2 = DigestUtil.sha1Hex("sampleuser|changeme");
      System.out.println(ret);
      System.out.println(ret2);
      System.out.println(Base64Util.getDefaultInstance()
          .encodeString("sample-host.example|203.0.113.10"));
      System.out.println(Base64Util.getDefaultInstance().encodeString("sampleuser|changeme"));
      System.out.println(Base64Util.getDefaultInstance().decodeString(
          "U0ZpU3hVTVRTTUlBQU5ER0xaUToyODY1NzIw"));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
