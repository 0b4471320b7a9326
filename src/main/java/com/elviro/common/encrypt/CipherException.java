/*
 * Checked exception that CipherUtil throws from its encrypt and decrypt methods, usually wrapping
 * the underlying failure as its cause.
 */
package com.elviro.common.encrypt;

/**
 * Thrown when an encryption or decryption operation fails.
 */
public class CipherException extends Exception {
	public CipherException() {
		super();
	}

	public CipherException(String message) {
		super(message);
	}

	public CipherException(Throwable cause) {
		super(cause);
	}
}
