/*
 * Encrypts and decrypts with DESede through the JCE, using one shared instance that caches a
 * separate Cipher and SecretKey for each direction. Each encrypt or decrypt call first asks
 * isCipherReady whether the cached object for that mode was built from the same key bytes and
 * algorithm. Only on a miss are a new Cipher and key built and the raw key copied for the next
 * comparison. The cipher is then re-initialised with the caller's IV on every call, so no chaining
 * state carries over between calls. Any failure is printed and turned into a null result.
 */
package app.ike;

import com.elviro.common.ByteUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesCipher implements Cryptor {

	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	private SecretKey encryptKey = null;
	private SecretKey decryptKey = null;
	private String lastAlgorithm = null;
	private byte[] encryptKeyBytes = null;
	private byte[] decryptKeyBytes = null;
	
	/**
	 * Created once at class load; its cached ciphers, keys and key copies are shared by every
	 * caller of getInstance.
	 */
	private static TripleDesCipher instance = new TripleDesCipher();

	public static TripleDesCipher getInstance() {
		return instance;
	}

	@Override
	public byte[] encryptAesCbc(byte[] key, byte[] data, byte[] iv) {
		return encryptWithCipher("DESede/CBC/Nopadding", key, data, iv);
	}
	@Override
	public byte[] encryptWithCipher(String algorithm, byte[] key, byte[] data, byte[] iv) {
		try {
			// Rebuilds only on a cache miss, for example after the key bytes or the algorithm
			// string change.
			if (!isCipherReady(Cipher.ENCRYPT_MODE,algorithm,key)) {
				// the key is zero-padded into a 32-byte buffer before building the DESede key
				byte[]  temp=new byte[32];
				java.util.Arrays.fill(temp, (byte) 0);
				for(int i=0; i<key.length;i++){
					temp[i]=key[i];
				}
				
				encryptCipher = Cipher.getInstance(algorithm);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
				// DESedeKeySpec reads the first 24 of the 32 bytes, so a 16-byte key leaves bytes
				// 16 to 23 zero. A key longer than 32 bytes overflows temp, and the exception ends
				// in a null return.
				encryptKey = keyFactory.generateSecret(new DESedeKeySpec(temp));
				lastAlgorithm = algorithm;
				// isCipherReady compares against this clone, so later changes to the caller's
				// array do not affect the cache test.
				encryptKeyBytes = key.clone();

			}
			encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey, new IvParameterSpec(iv));
			// With NoPadding the data length must be a multiple of the 8-byte DES block; otherwise
			// doFinal throws and the method returns null.
			byte[] encryptedData = encryptCipher.doFinal(data);
			if (encryptedData != null) {
				return encryptedData;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public byte[] decryptAesCbcRange(byte[] key,byte[] data,int oft,int len,byte[] iv) {

		return decryptWithCipher("DESede/CBC/Nopadding", key, data, oft, len, iv);
	}
	
	@Override
	public byte[] decryptWithCipher(String algorithm, byte[] key,byte[] data,int oft,int len, byte[] iv){
	
		try {

			if (!isCipherReady(Cipher.DECRYPT_MODE,algorithm,key)) {
				byte[]  temp=new byte[32];
				java.util.Arrays.fill(temp, (byte) 0);
				for(int i=0; i<key.length;i++){
					temp[i]=key[i];
				}
				decryptCipher = Cipher.getInstance(algorithm);
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
				decryptKey = keyFactory.generateSecret(new DESedeKeySpec(temp));
				lastAlgorithm = algorithm;
				decryptKeyBytes = key.clone();
			}

			decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey, new IvParameterSpec(iv));
			// Only len bytes starting at oft are decrypted, and the 8-byte multiple rule applies
			// to len.
			byte[] decryptedData = decryptCipher.doFinal(data, oft, len);
			if (decryptedData != null) {
				return decryptedData;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// A cached cipher is reused when the key matches the key it was built with.
	@Override
	public boolean isCipherReady(int mode,  String algorithm, byte[] key) {

		// A null cipher for the requested mode means nothing has been built for that direction
		// yet.
		if (mode==Cipher.ENCRYPT_MODE){
			if (encryptCipher==null){
				return false;
				
			}
		}else{
			if (decryptCipher==null){
				return false;
				
			}
		}
		
		// Arrays.equals compares contents. The algorithm is matched against the exact
		// transformation string the cached Cipher was created with, so a different spelling of the
		// same mode counts as a miss.
		if (java.util.Arrays.equals(key,(mode==Cipher.ENCRYPT_MODE)?encryptKeyBytes:decryptKeyBytes)
				&& ((mode==Cipher.ENCRYPT_MODE)?encryptCipher:decryptCipher).getAlgorithm().equals(algorithm)) {
			return true;
		}
		
		return false;
	}

	

	@Override
	public byte[] decryptAesCbc(byte[] key, byte[] data, byte[] iv) {


		// data must not be null, because data.length is read to pass the full range.
		return decryptWithCipher("DESede/CBC/Nopadding", key, data, 0, data.length, iv);
	}
	
	@Override
	public byte[] decryptWithCipherFull(String algorithm, byte[] key,byte[] data, byte[] iv){
		return this.decryptWithCipher(algorithm, key, data, 0, data.length, iv);
	}
	

	
}
