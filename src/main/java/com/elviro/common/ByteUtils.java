/*
 * Stateless static helpers for building and reading packet bytes. Every concat overload comes down
 * to concatRanges or the array form, and each call allocates a new array and copies its inputs.
 * The readers rely on Java's own index checks. checkBounds is the one method that checks a range
 * before use.
 */
package com.elviro.common;

import java.util.Arrays;

/**
 * Byte array helpers of the protocol code. Multi-byte numbers are big-endian (network order);
 * offsets and lengths are in bytes.
 */
public class ByteUtils {

	/**
	 * A lookup table indexed by a 4-bit value.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static boolean arrayEquals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static byte byteAt(byte[] data, int offset) {
		return data[offset];
	}

	public static byte[] byteToArray(byte b) {
		return new byte[] { b };
	}

	public static int bytesToIntBEAt(byte[] data, int offset) {
		// The & 0xff masks stop sign extension. For example, bytes 80 00 00 01 give 0x80000001,
		// which is -2147483647; without the masks, a negative byte would set every higher bit.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static short bytesToShortBEAt(byte[] data, int offset) {
		// The cast keeps the low 16 bits as a signed value: ff fe gives -2.
		return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
	}

	public static byte[] intToBytesBE(int value) {
		// Each shift-then-cast keeps one byte: 0x01020304 gives 1, 2, 3, 4.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] shortToBytesBE(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static byte[] concat(byte[] a, byte[] b) {
		return concatRanges(a, 0, a.length, b, 0, b.length);
	}

	public static byte[] concat(byte[][] parts) {
		// The first pass sums the lengths so the result is sized exactly. A null part throws
		// NullPointerException, and an empty parts array gives an empty result.
		int size = 0;
		for (byte[] part : parts) {
			size += part.length;
		}
		byte[] result = new byte[size];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, pos, part.length);
			pos += part.length;
		}
		return result;
	}

	public static byte[] concat(byte[] a, byte b) {
		return concat(a, byteToArray(b));
	}

	public static byte[] concat(byte[] a, short b) {
		return concat(a, shortToBytesBE(b));
	}

	public static byte[] concat(byte a, byte[] b) {
		return concat(byteToArray(a), b);
	}

	public static byte[] concatInt(byte[] a, int b) {
		return concat(a, intToBytesBE(b));
	}

	/**
	 * The ranges are not checked here. System.arraycopy throws IndexOutOfBoundsException when a
	 * range lies outside its array.
	 */
	public static byte[] concatRanges(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {
		byte[] result = new byte[aLength + bLength];
		System.arraycopy(a, aOffset, result, 0, aLength);
		System.arraycopy(b, bOffset, result, aLength, bLength);
		return result;
	}

	public static byte[] copyRange(byte[] data, int offset, int length) {
		// When offset plus length runs past the end of data, copyOfRange pads the result with
		// zeros. An offset beyond data.length throws.
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/** Throws IllegalArgumentException unless offset and length lie within data. */
	public static void checkBounds(byte[] data, int offset, int length) {
		// For example, a 10-byte array with offset 8 and length 3 gives 11 > 10, so it throws.
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			throw new IllegalArgumentException("range " + offset + "+" + length + " outside the array");
		}
	}

	/**
	 * An empty array gives true.
	 */
	public static boolean isZero(byte[] data) {
		for (byte b : data) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/** True when the first length bytes of a and b are equal. */
	public static boolean prefixEquals(byte[] a, byte[] b, int length) {
		return rangeEquals(a, 0, b, 0, length);
	}

	/**
	 * There is no bounds check, so the caller must make sure both ranges exist. A length of 0
	 * gives true.
	 */
	public static boolean rangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}

	/** Lower-case hex with no separator. */
	public static String toHex(byte[] data) {
		return toHex(data, "");
	}

	/** Lower-case hex, the bytes joined by separator. */
	public static String toHex(byte[] data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// The shift sign-extends a negative byte, and & 0xf keeps just the high nibble: 0xab
			// gives "ab".
			sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
		}
		return sb.toString();
	}

	/** Hex with ':' between the bytes, as a MAC address is written. */
	public static String toDelimitedString(byte[] data) {
		return toHex(data, ":");
	}

	/** Reads hex digits, two a byte; ':', '-' and blanks between them are skipped. */
	public static byte[] hexToBytes(String hex) {
		// "00:1A-2b" gives 00, 1a, 2b. With an odd digit count, the last digit is ignored because
		// the length is halved with rounding down. A non-hex character throws
		// NumberFormatException.
		String digits = hex.replaceAll("[:\\-\\s]", "");
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
