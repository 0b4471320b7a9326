/*
 * Exposes two standard Diffie-Hellman primes from BouncyCastle's built-in groups as big-endian
 * byte arrays.
 */
package dh;

import org.bouncycastle.crypto.agreement.DHStandardGroups;

/**
 * The MODP primes of the Diffie-Hellman groups that IKE negotiates: GROUP1 is the 1024-bit prime of
 * RFC 2409 (used for IKE group 2), GROUP14 the 2048-bit prime of RFC 3526.
 */
public class DhPrimes {
	/**
	 * The prime's top bit is set, so toByteArray adds a leading zero sign byte, giving 129 bytes.
	 */
	public static final byte[] GROUP1 = DHStandardGroups.rfc2409_1024.getP().toByteArray();
	public static final byte[] GROUP14 = DHStandardGroups.rfc3526_2048.getP().toByteArray();
}
