/*
 * Holds the MAC algorithm identifiers as string constants; the private constructor throws, so the
 * class cannot be instantiated, even through reflection.
 */
package app.security;

/**
 * Identifiers for the supported MAC algorithms.
 */
public final class MacAlgorithms {
  public static final String HMAC_SHA1      = "hmac-sha1";
  public static final String HMAC_SHA1_96   = "hmac-sha1-96";
  public static final String HMAC_MD5       = "hmac-md5";
  public static final String HMAC_MD5_96    = "hmac-md5-96";
  public static final String NO_MAC         = "none";
  /**
   * The AEAD entries are spelled in upper case, unlike the others, so string equality with them
   * depends on that exact case.
   */
  public static final String AEAD_AES_128_GCM = "AEAD_AES_128_GCM";
  public static final String AEAD_AES_256_GCM = "AEAD_AES_256_GCM";
  public static final String HMAC_SHA2_256 = "hmac-sha2-256";
  public static final String HMAC_SHA2_512 = "hmac-sha2-512";

  private MacAlgorithms() {
    throw new AssertionError();
  }
}
