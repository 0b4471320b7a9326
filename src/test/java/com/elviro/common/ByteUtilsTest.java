/*
 * Pins the byte order and layout of ByteUtils' number conversions and array helpers, which packet
 * code relies on when building and reading packets.
 */
package com.elviro.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void numbersAreBigEndian() {
        byte[] chap = ByteUtils.shortToBytesBE((short) 0xc223);
        assertArrayEquals(new byte[] { (byte) 0xc2, 0x23 }, chap);
        // AuthPackets compares the read value with a negative short constant
        assertTrue(ByteUtils.bytesToShortBEAt(new byte[] { 9, (byte) 0xc2, 0x23 }, 1) == (short) 0xc223);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteUtils.intToBytesBE(0x01020304));
        // The four bytes after offset 1 are ff ff ff fe, which as a signed int is -2.
        assertEquals(-2, ByteUtils.bytesToIntBEAt(new byte[] { 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe }, 1));
        // concatInt appends four big-endian bytes, so 256 becomes 0, 0, 1, 0.
        assertArrayEquals(new byte[] { 7, 0, 0, 1, 0 }, ByteUtils.concatInt(new byte[] { 7 }, 256));
        // ppp Packet appends its length as two bytes
        assertArrayEquals(new byte[] { 1, 2, 0, 20 }, ByteUtils.concat(new byte[] { 1, 2 }, (short) 20));
    }

    @Test
    public void concatAndRangesKeepOrderAndLength() {
        assertArrayEquals(new byte[] { 5, 1, 2 }, ByteUtils.concat((byte) 5, new byte[] { 1, 2 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, ByteUtils.concat(new byte[][] { { 1 }, {}, { 2, 3 } }));
        // The arguments are array, offset and length: offset 2 and length 2 of 1..5 give 3, 4.
        assertArrayEquals(new byte[] { 3, 4 }, ByteUtils.copyRange(new byte[] { 1, 2, 3, 4, 5 }, 2, 2));
        // Takes offset 0, length 1 of the first array and offset 1, length 2 of the second: 9,
        // then 2 and 3.
        assertArrayEquals(new byte[] { 9, 2, 3 }, ByteUtils.concatRanges(new byte[] { 9 }, 0, 1, new byte[] { 1, 2, 3, 4 }, 1, 2));
        assertTrue(ByteUtils.rangeEquals(new byte[] { 8, 6 }, 0, new byte[] { 0, 8, 6 }, 1, 2));
        // Only the first three bytes count, and they differ at index 2.
        assertFalse(ByteUtils.prefixEquals(new byte[] { 10, 0, 1, 5 }, new byte[] { 10, 0, 2, 5 }, 3));
        assertArrayEquals(new byte[] { (byte) 0xaf, 0x0c, 0x01 }, ByteUtils.hexToBytes("af:0C:01"));
        // Output is lower case, two digits per byte with a leading zero, joined by colons.
        assertEquals("af:0c:01", ByteUtils.toDelimitedString(new byte[] { (byte) 0xaf, 0x0c, 0x01 }));
    }
}
