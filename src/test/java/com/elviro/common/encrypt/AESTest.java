/*
 * Round-trips a full-size payload through AES at fixed buffer offsets and checks that a different
 * key does not recover the plaintext.
 */
package com.elviro.common.encrypt;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class AESTest {

    // SecureDatagramSocket encrypts a packet's payload into a 1600-byte buffer at offset 50, and
    // the peer decrypts the received payload into another such buffer at offset 50. A full
    // Ethernet frame with the compression marker (1515 bytes) must fit.
    @Test
    public void peersRoundTripWithTheSocketsOffsets() throws Exception {
        byte[] key = "tunnel key".getBytes();
        byte[] packet = new byte[1600];
        for (int i = 0; i < 1515; i++) {
            packet[50 + i] = (byte) i;
        }
        byte[] sent = new byte[1600];
        int size = new AES(key, 256).encrypt(packet, 50, 1515, sent, 50);
        // The ciphertext must be longer than the 1515 plaintext bytes and still end inside the
        // buffer: 50 + size <= 1600 leaves at most 1550 bytes for it.
        assertTrue(size > 1515 && 50 + size <= 1600);
        // Compares the 1515-byte window from 50 to 1565 to show the bytes were really transformed.
        assertFalse(Arrays.equals(Arrays.copyOfRange(packet, 50, 1565), Arrays.copyOfRange(sent, 50, 1565)));

        byte[] received = new byte[1600];
        int plain = new AES(key, 256).decrypt(sent, 50, size, received, 50);
        assertEquals(1515, plain);
        assertArrayEquals(Arrays.copyOfRange(packet, 50, 1565), Arrays.copyOfRange(received, 50, 1565));

        // another key fails on the padding or gives other bytes
        byte[] wrong = new byte[1600];
        try {
            // Either outcome passes: if this throws, wrong stays all zero, which differs from the
            // payload because its bytes count up from 0.
            new AES("other key".getBytes(), 256).decrypt(sent, 50, size, wrong, 50);
        } catch (Exception expected) {
        }
        assertFalse(Arrays.equals(Arrays.copyOfRange(packet, 50, 1565), Arrays.copyOfRange(wrong, 50, 1565)));
    }
}
