package ET299jni;

/**
 * Stand-in for the USB token's JNI interface (see CET299): the calls the project makes. Every
 * failure is an RTException.
 */
public interface IET299 {
	void FindToken(byte[] pid, int[] count);

	void OpenToken(byte[] pid, int index);

	void CloseToken();

	/** which 0 checks the user PIN, 1 the security officer PIN. */
	void Verify(int which, byte[] pin);

	void ChangeUserPIN(byte[] oldPin, byte[] newPin);

	void Read(int offset, int len, byte[] buf);

	void Write(int offset, int len, byte[] data);

	/** Derives the token's new PID from the seed, sets it and puts it in pid (8 bytes). */
	void GenPid(byte[] seed, int seedLen, byte[] pid);

	/** Derives the new security officer PIN from the seed, sets it and puts it in soPin. */
	void GenSoPIN(byte[] seed, int seedLen, byte[] soPin);

	void SetupToken(int size, int soRetries, int userRetries, int flags);

	/** Stores a key prepared by SoftMD5HMAC under keyId. */
	void SetKey(int keyId, byte[] key);

	/** HMAC-MD5 of data with the stored key keyId, into digest (16 bytes). */
	void MD5HMAC(int keyId, byte[] data, int dataLen, byte[] digest);

	/**
	 * HMAC-MD5 of data with key, computed on the host, into digest (16 bytes); keyBuffer (32
	 * bytes) receives the key prepared for SetKey.
	 */
	void SoftMD5HMAC(byte[] data, int dataLen, byte[] key, int keyLen, byte[] keyBuffer, byte[] digest);
}
