package app.security;

/**
 * Identifiers for the supported compression algorithms.
 */
public final class CompressionAlgorithms {
  public static final String NO_COMPRESSION = "none";
  public static final String ZLIB_COMPRESSION = "zlib";
  
  /**
   * Constants only; the throw also blocks instantiation through reflection.
   */
  private CompressionAlgorithms() {
    throw new AssertionError();
  }
}
