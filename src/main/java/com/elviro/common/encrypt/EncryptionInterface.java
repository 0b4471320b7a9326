/*
 * Defines the packet cipher that the tunnel calls, plus a per-thread slot for passing a key to an
 * implementation that is built with no arguments. Each thread sees only the value it set itself.
 */
package com.elviro.common.encrypt;

/**
 * A packet cipher of the tunnel. Both methods read len bytes of in from off and write the result
 * into out from outOff, returning the number of bytes written; in and out may be the same array.
 * A class named in the settings implements it with a no-argument constructor, and reads the
 * tunnel key from threadLocal, which the creating thread sets first.
 */
public interface EncryptionInterface {

  ThreadLocal<byte[]> threadLocal = new ThreadLocal<byte[]>();

  int encrypt(byte[] in, int off, int len, byte[] out, int outOff) throws Exception;

  int decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws Exception;
}
