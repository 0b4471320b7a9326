/*
 * Computes MD5 digests of strings through one shared instance; hashToString builds on hashToBytes,
 * so both encode the text as UTF-8 first.
 */
package com.elviro.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of text (UTF-8), as bytes or as lower-case hex.
 */
public class Md5Hasher {

  private static final Md5Hasher instance = new Md5Hasher();

  public static Md5Hasher getDefaultInstance() {
    return instance;
  }

  public byte[] hashToBytes(String text) {
    try {
      // Each call gets its own MessageDigest, so the shared instance needs no locking.
      return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }

  public String hashToString(String text) {
    return HexUtil.toHex(hashToBytes(text));
  }
}
