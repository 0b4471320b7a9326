/*
 * Converts between byte arrays and hex strings at two digits per byte. toHex always writes
 * lowercase, and fromHex reverses it while also accepting uppercase digits; for example, {10, -1}
 * becomes "0aff" and back.
 */
package com.elviro.common.encrypt;

import java.io.ByteArrayOutputStream;

import com.elviro.common.ByteUtils;

/**
 * 16进制字符串互相转换
 * 
 */
public class HexUtil {

  /**
   * 将byte输出为16进制字符串
   * 
   * @param bs the byte array for encode
   */
  public static String toHex(byte[] bs) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < bs.length; i++) {
      buffer.append(byteToHex(bs[i]));
    }
    return buffer.toString();
  }

  /**
   * 将int输出为16进制字符串
   * 
   * @param value the int for encode
   */
  public static String toHex(final int value) {
    // The int is first turned into bytes by ByteUtils.intToBytesBE, and those bytes are then
    // hex-encoded like any array.
    return toHex(ByteUtils.intToBytesBE(value));
  }

  private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a",
      "b", "c", "d", "e", "f"};

  private static String byteToHex(byte b) {
    int i = b;

    // Java bytes are signed. Adding 256 maps -128..-1 to 128..255, so both DIGITS lookups stay
    // within 0..15. For example, byte -1 becomes 255, giving d0 = 15 and d1 = 15, so "ff".
    if (i < 0) {
      i = 256 + i;
    }

    int d0 = i >> 4;
    int d1 = i % 16;

    return DIGITS[d0] + DIGITS[d1];
  }

  /**
   * 将byte输出为16进制并在控制台打印
   * 
   * @param bs the byte for print
   */
  public static void printHex(byte[] bs) {
    System.out.println(toHex(bs));
  }

  /**
   * 将16进制数据转换称byte数组，为{@code toHex}的逆运算
   * 
   * @param hex the string for decode
   * @return byte array
   * @see #toHex
   */
  public static byte[] fromHex(String hex) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < hex.length(); i += 2) {
      char c1 = hex.charAt(i);
      // Odd-length input throws once the last, unpaired character is reached, and the pairs
      // decoded so far are discarded. An empty string gives an empty array.
      if (i + 1 >= hex.length()) {
        throw new IllegalArgumentException("hexUtil.odd");
      }
      char c2 = hex.charAt(i + 1);
      byte b;
      if (c1 >= '0' && c1 <= '9') {
        // The first character is the high nibble times 16. Values of 160 and above exceed the byte
        // range, but the cast keeps the correct low 8 bits.
        b = (byte) ((c1 - '0') * 16);
      } else if (c1 >= 'a' && c1 <= 'f') {
        b = (byte) ((c1 - 'a' + 10) * 16);
      } else if (c1 >= 'A' && c1 <= 'F') {
        b = (byte) ((c1 - 'A' + 10) * 16);
      } else {
        throw new IllegalArgumentException("hexUtil.bad");
      }
      if (c2 >= '0' && c2 <= '9') {
        // The compound += narrows back to byte. For "ff", (byte) 240 is -16, and adding 15 gives
        // -1, which out.write stores as 0xff.
        b += (c2 - '0');
      } else if (c2 >= 'a' && c2 <= 'f') {
        b += (c2 - 'a' + 10);
      } else if (c2 >= 'A' && c2 <= 'F') {
        b += (c2 - 'A' + 10);
      } else {
        throw new IllegalArgumentException("hexUtil.bad");
      }
      out.write(b);
    }
    return out.toByteArray();
  }

}
