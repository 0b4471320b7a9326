/*
 * Holds the key state for one IKE exchange and derives all session keys from it. A Diffie-Hellman
 * pair comes from the chosen group, SKEYID from the pre-shared key and both nonces, then SKEYID_d,
 * SKEYID_a and SKEYID_e are chained from it with the shared secret and both SPIs, followed by the
 * bulk cipher key, the IVs and per-direction ESP keys expanded from SKEYID_d. Callers must set the
 * group, cipher type, public keys, nonces and pre-shared key before deriveKeys, since each step
 * reads fields the previous one wrote. Message encryption and decryption go through lazily cached
 * Cryptor objects and keep CBC chaining state in IV arrays shared between calls.
 */
package app.ike;


import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import dh.DhPrimes;

import app.logging.LogConfig;

import com.elviro.common.ByteUtils;

import org.apache.log4j.Logger;

/**
 * Cloning goes through Object.clone, so the copy shares every array, Mac and Cryptor with the
 * original; the IV arrays are overwritten in place by the crypt methods, so such writes show
 * through both copies.
 */
public class IkeKeys implements Cloneable {
	private static Logger log = LogConfig.getLogger(IkeKeys.class);
	public static BigInteger generator = new BigInteger("2");
	/**
	 * Primes are read as unsigned so a set top bit in the leading byte doesn't yield a negative
	 * modulus.
	 */
	public static BigInteger group1Prime = toPositiveBigInteger(DhPrimes.GROUP1);
	public static BigInteger group14Prime = toPositiveBigInteger(DhPrimes.GROUP14);
	public static final String HMAC_SHA1 = "HmacSHA1";
	
	private byte cipherType;
	/**
	 * Starts at 7, so getCryptor(false) builds an AesCryptor unless a different type is set before
	 * the first call.
	 */
	private byte responderCipherType = 7;
	private byte dhGroupId;
	private KeyPairGenerator keyPairGenerator;
	private DHParameterSpec dhParams;

	private SecurityAssociation ikeSession;
	private DHPublicKey localPublicKey;
	private byte[] responderPublicKey;
	private DHPrivateKey localPrivateKey;
	private KeyPair keyPair;
	private byte[] initiatorPublicKey;
	private DHPublicKey peerPublicKey;

	private byte[] initiatorNonce;
	private byte[] responderNonce;

	private byte[] seedBytes;
	private String preSharedKey;

	private byte[] skeyid;
	private byte[] skeyidD;
	private byte[] skeyidA;
	private byte[] skeyidE;
	private byte[] cryptKey;
	private byte[] sharedSecret;
	private byte[] hash3;

	/**
	 * Block and IV length used by all cipher and IV code; deriveIvs resets it from cipherType.
	 * ivSize below is separate and is only read through its getter.
	 */
	private int ivLength = 16;
	private byte[] encryptIv;
	private byte[] decryptIv;
	private byte[] zeroIv;
	
	private byte[] iv2;
	private int ivSize = 16;
	/**
	 * Once true, cryptWithIv encrypts with zeroIv and chains into iv2, and decryptIkeMessage uses
	 * iv2 instead of decryptIv.
	 */
	private boolean iv2Generated = false;

	private byte[] initiatorEspKeys;
	private byte[] responderEspKeys;

	private byte[] initiatorEspEncryptKey;
	private byte[] responderEspEncryptKey;
	private byte[] initiatorEspHashKey;
	private byte[] responderEspHashKey;
	 
	/**
	 * Built on first use by getCryptor and then reused, even if cipherType or responderCipherType
	 * changes later.
	 */
	private Cryptor encryptor = null;
	private Cryptor decryptor = null;
	
	private int cryptKeyLength = 0;
	/**
	 * Length of each ESP encryption key cut from the expanded stream in deriveEspKeys, and the key
	 * size passed to the decrypting AesCryptor.
	 */
	private int espKeyLength = 32;
	private IkeKeys linkedKeys;  
	 
	/**
	 * One HMAC cache per direction for computeTruncatedHmac: these fields serve inbound calls, the
	 * Alt fields outbound ones.
	 */
	private Mac macCache = null;
	private byte[] macKeyCache = null;
	private SecretKey macKeyObj = null;
	
	private Mac macCacheAlt = null;
	private byte[] macKeyCacheAlt = null;
	private SecretKey macKeyObjAlt = null;

	public IkeKeys(SecurityAssociation ikeSession) {
		if (log.isDebugEnabled())
			log.debug("Init key for ikeSession:"
					+ ByteUtils.toHex(ikeSession.getInitiatorSpi()));
		this.ikeSession = ikeSession;
	}

	public IkeKeys() {
		
	}
	
	/**
	 * Regenerates the pair with the current dhGroupId, replacing localPublicKey, localPrivateKey
	 * and responderPublicKey.
	 */
	public void resetDhKeys(){
		generateDhKeyPair();
	}
	
	@Override
	public Object clone() {
		IkeKeys copy = null;
		try{
			copy = (IkeKeys) super.clone();
		}catch(CloneNotSupportedException ce){
			// Reached only if Cloneable were dropped from the class; the method then returns null.
			log.error(ce, ce);
		}
		 
		return copy;
	}

	public byte[] randomBytes(int len) {
		// A new SecureRandom is created on every call; len bytes are returned.
		Random r = new SecureRandom();
		byte[] d = new byte[len];
		r.nextBytes(d);
		return d;
	}

	/**
	 * Order matters: SKEYID needs only the PSK and nonces, SKEYID_d needs the shared secret, each
	 * later SKEYID feeds the next, the cipher key needs SKEYID_e and the IVs need both public
	 * keys. Each step logs and swallows its own exception, so a failed step leaves its field unset
	 * and the steps after it fail or use stale values.
	 */
	public void deriveKeys() {
		computeSkeyid();
		computeSharedSecret();
		computeSkeyidD();
		computeSkeyidA();
		computeSkeyidE();
		deriveEncryptionKey();
		deriveIvs();
		logKeyMaterial();
	}

	private void logKeyMaterial() {
		if (log.isDebugEnabled()) {
			log.info("icookie: "
					+ ByteUtils.toHex(ikeSession.getInitiatorSpi(),""));
			log.info("rcookie: "
					+ ByteUtils.toHex(ikeSession.getResponderSpi(), ""));
			
			log.info("Decrption/Encryption Key: " + ByteUtils.toHex(cryptKey, ""));
			 
			log.debug("String iCookie = \""
					+ ByteUtils.toHex(ikeSession.getInitiatorSpi(), ":")
					+ "\";");
			log.debug("String rCookie = \""
					+ ByteUtils.toHex(ikeSession.getResponderSpi(), ":")
					+ "\";");
			log.debug("String ipublick = \""
					+ ByteUtils.toHex(getInitiatorPublicKey(), ":")
					+ "\";");
			log.debug("String rpublickey = \""
					+ ByteUtils.toHex(getResponderPublicKey(), ":")
					+ "\";");
			log.debug("String privatekey = \""
					+ ByteUtils.toHex(encodeDhKeyBytes(localPrivateKey),
							":") + "\";");
			log.debug("String nib = \""
					+ ByteUtils.toHex(initiatorNonce, ":") + "\";");
			log.debug("String nrb = \""
					+ ByteUtils.toHex(responderNonce, ":") + "\";");
			log.debug("SKEYID: " + ByteUtils.toHex(skeyid, ":"));
			log.debug("SKEYID_d: " + ByteUtils.toHex(skeyidD, ":"));
			log.debug("SKEYID_a: " + ByteUtils.toHex(skeyidA, ":"));
			log.debug("SKEYID_e: " + ByteUtils.toHex(skeyidE, ":"));
			log.debug("Decrption/Encryption Key: "
					+ ByteUtils.toHex(cryptKey, ":"));
			if (encryptIv != null)
				log.debug("encryptionIV: "
						+ ByteUtils.toHex(encryptIv, ":"));
			if (decryptIv != null)
				log.debug("decryptionIV: "
						+ ByteUtils.toHex(decryptIv, ":"));
		}
	}

	public void computeSkeyid() {
		try {
			// SKEYID = HMAC-SHA1(key = pre-shared key bytes in the platform charset, Ni | Nr), 20
			// bytes. A null preSharedKey throws here and is logged, leaving skeyid unchanged.
			SecretKey hmacKey = new SecretKeySpec(preSharedKey.getBytes(), HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			mac.update(initiatorNonce);
			mac.update(responderNonce);

			skeyid = mac.doFinal();
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	public void computeSkeyidD() {
		try {
			// SKEYID_d = HMAC(SKEYID, g^xy | initiator SPI | responder SPI | 0x00); requires
			// computeSharedSecret to have run.
			SecretKey hmacKey = new SecretKeySpec(skeyid, HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			mac.update(sharedSecret);
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update((byte) 0);
			skeyidD = mac.doFinal();

		} catch (Exception e) {
			log.error(e, e);
		}
	}

	public void computeSkeyidA() {
		try {
			// SKEYID_a = HMAC(SKEYID, SKEYID_d | g^xy | initiator SPI | responder SPI | 0x01).
			SecretKey hmacKey = new SecretKeySpec(skeyid, HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			mac.update(skeyidD);
			mac.update(sharedSecret);
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update((byte) 1);
			skeyidA = mac.doFinal();
		} catch (Exception e) {
			log.error(e, e);
		}

	}

	public void computeSkeyidE() {
		try {
			// SKEYID_e = HMAC(SKEYID, SKEYID_a | g^xy | initiator SPI | responder SPI | 0x02).
			SecretKey hmacKey = new SecretKeySpec(skeyid, HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			mac.update(skeyidA);
			mac.update(sharedSecret);
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update((byte) 2);
			skeyidE = mac.doFinal();

		} catch (Exception e) {
			log.error(e, e);
		}

	}

	private void deriveEncryptionKey() {
		try {
			// Type 7 (AesCryptor in getCryptor) needs 32 bytes: K1 = HMAC(SKEYID_e, 0x00) gives
			// 20, K2 = HMAC(SKEYID_e, K1) supplies the remaining 12. Type 5 (TripleDesCipher)
			// takes 20 + 4 = 24 bytes the same way. Any other type leaves cryptKey and
			// cryptKeyLength untouched.
			if (cipherType == 7) {
				cryptKeyLength = 32;
				cryptKey = new byte[cryptKeyLength];
				// Compute Decryption/Encryption key
				SecretKey hmacKey = new SecretKeySpec(skeyidE, HMAC_SHA1);
				Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
				mac.init(hmacKey);
				mac.update((byte) 0);
				byte[] temp1 = mac.doFinal();
				System.arraycopy(temp1, 0, cryptKey, 0, temp1.length);
				mac.reset();
				mac.init(hmacKey);
				mac.update(temp1);
				byte[] temp2 = mac.doFinal();
				System.arraycopy(temp2, 0, cryptKey, temp1.length, 12);
			} else if (cipherType == 5) {
				cryptKeyLength = 24;
				cryptKey = new byte[cryptKeyLength];
				SecretKey hmacKey = new SecretKeySpec(skeyidE, HMAC_SHA1);
				Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
				mac.init(hmacKey);
				mac.update((byte) 0);
				byte[] temp1 = mac.doFinal();
				System.arraycopy(temp1, 0, cryptKey, 0, temp1.length);
				mac.reset();
				mac.init(hmacKey);
				mac.update(temp1);
				byte[] temp2 = mac.doFinal();
				System.arraycopy(temp2, 0, cryptKey, temp1.length, 4);
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	private void deriveIvs() {
		try {
			// Type 5 uses 8-byte blocks; type 7 and every other value use 16.
			if (cipherType == 7) {
				ivLength = 16;
			} else if (cipherType == 5) {
				ivLength = 8;
			} else {
				ivLength = 16;
			}
			// encryptIv is only allocated here, at ivLength bytes; only decryptIv is computed
			// below.
			encryptIv = new byte[ivLength];
			decryptIv = new byte[ivLength];

			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(initiatorPublicKey);
			md.update(responderPublicKey);
			// decryptIv = first ivLength bytes of SHA-1(initiator public value | responder public
			// value); with a 20-byte digest, ivLength may not exceed 20.
			byte[] result = md.digest();
			decryptIv = new byte[ivLength];
			System.arraycopy(result, 0, decryptIv, 0, ivLength);
		} catch (NoSuchAlgorithmException e) {
			log.error(e, e);
		}
	}

	public void deriveIv2(int messageId) {
		// Runs once; later calls do nothing until setIv2Generated(false) clears the flag.
		if (iv2Generated)
			return;
		zeroIv  = new byte[ivLength];
		iv2 = new byte[ivLength];
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA1");
			// Hashes the current decryptIv, which cryptWithIv overwrites with the last ciphertext
			// block, so the result depends on the messages already processed. Example: messageId 1
			// is hashed as the four bytes 00 00 00 01 after it.
			md.update(getDecryptIv());
			md.update(ByteUtils.intToBytesBE(messageId));
			byte[] result = md.digest();
			System.arraycopy(result, 0, iv2, 0, ivLength);
			iv2Generated = true;
			if(log.isDebugEnabled())
				log.debug("iv2: " + ByteUtils.toHex(iv2, ":"));
		} catch (NoSuchAlgorithmException e) {
			log.error(e, e);
		}
	}
	
	/**
	 * Same hash as deriveIv2 but stores nothing and ignores the iv2Generated flag; returns null if
	 * SHA-1 is unavailable.
	 */
	public  byte[] computeIv2(int messageId) {
		
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA1");
			md.update(getDecryptIv());
			md.update(ByteUtils.intToBytesBE(messageId));
			byte[] result = md.digest();
			byte[] newIv = new byte[ivLength];
			System.arraycopy(result, 0, newIv, 0, ivLength);
			if(log.isDebugEnabled())
				log.debug("iv2: " + ByteUtils.toHex(newIv));
			return newIv;
		} catch (NoSuchAlgorithmException e) {
			log.error(e, e);
		}
		return null;
	}
	
	public void deriveEspKeys(byte[] messageId, byte[] initiatorNonce){
		// Both directions are expanded from SKEYID_d with the same message id and nonce, differing
		// only in the first input: the session's message IV bytes for the initiator, its salt for
		// the responder. Each stream is espKeyLength + 20 bytes, 52 with the default 32.
		initiatorEspKeys = prfExpand(getIkeSession().getMessageIv(), messageId, initiatorNonce, espKeyLength + 20);
		responderEspKeys = prfExpand(getIkeSession().getSalt(), messageId, initiatorNonce, espKeyLength + 20);
		
		// Layout of each stream: the first espKeyLength bytes are the encryption key, the next 20
		// the HMAC key read by computeTruncatedHmac.
		initiatorEspEncryptKey = ByteUtils.copyRange(initiatorEspKeys, 0, espKeyLength);
		responderEspEncryptKey = ByteUtils.copyRange(responderEspKeys, 0, espKeyLength);
		
		initiatorEspHashKey = ByteUtils.copyRange(initiatorEspKeys, espKeyLength, 20);
		responderEspHashKey = ByteUtils.copyRange(responderEspKeys, espKeyLength, 20);
		
		if (log.isDebugEnabled()){
			log.info("-------------------ESP key for initiator---------------------------------------");
			log.info("spi: 0x" + ByteUtils.toHex(getIkeSession().getMessageIv(),""));
			log.info("espDecryptionKey: 0x" + ByteUtils.toHex(initiatorEspEncryptKey, ""));
			log.info("hashKey: 0x" + ByteUtils.toHex(initiatorEspHashKey,""));
			log.info("----------------------------------------------------------");
			log.info("-------------------ESP key for respond---------------------------------------");
			log.info("spi: 0x" + ByteUtils.toHex(getIkeSession().getSalt(), ""));
			log.info("espDecryptionKey: 0x" + ByteUtils.toHex(responderEspEncryptKey, ""));
			log.info("hashKey: 0x" + ByteUtils.toHex(responderEspHashKey, ""));
			log.info("----------------------------------------------------------");
		}
		
	}
	
	// Iterated HMAC (keyed with SKEYID_d) until expandLength bytes are produced
	private  byte[] prfExpand(byte[] iv, byte[] messageId, byte[] initiatorNonce, int expandLength){
		try{
			SecretKey hmacKey = new SecretKeySpec(this.skeyidD, HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			byte[] prevHash = null;
			byte[] hash  = new byte[0];
			// Round n hashes the previous block (skipped in round one), then 0x03 | iv | messageId
			// | nonce; doFinal resets the Mac, so it is reused without reinit. For 52 bytes the
			// loop runs three rounds (20, 40, 60 bytes), and the result is trimmed to 52.
			do{
				if(prevHash != null)
					mac.update(prevHash);
				mac.update((byte)3);
				mac.update(iv);
				mac.update(messageId);
				mac.update(initiatorNonce);
				prevHash = mac.doFinal();			 
				hash = ByteUtils.concat(hash, prevHash);			 
			}while(hash.length < expandLength);
			
			return ByteUtils.copyRange(hash, 0, expandLength);
		}catch(Exception e){
			log.error(e, e);
			return null;
		}
	}
	
	public byte[] getInitiatorEspEncryptKey() {
		return initiatorEspEncryptKey;
	}

	public byte[] getResponderEspEncryptKey() {
		return responderEspEncryptKey;
	}

	public void setResponderEspEncryptKey(byte[] responderEspEncryptKey) {
		this.responderEspEncryptKey = responderEspEncryptKey;
	}
	
	public byte[] encryptIkeMessage(byte[] sourceData){
		// Encrypts with the key from deriveEncryptionKey, using and updating the shared chaining
		// IV.
		return cryptWithIv(true, getCryptKey(), sourceData, true);
	}
	
	public byte[] cryptWithIv(boolean encrypt, byte[] key, byte[] sourceData, boolean chained){		
		// Before iv2 exists, encrypts with encryptIv and saves the last ciphertext block into
		// decryptIv; afterwards it encrypts with zeroIv and saves the block into iv2. The
		// ciphertext must hold at least ivLength bytes for the copy.
		byte[] encryptedData = cryptBlocks(encrypt, key, 
				 iv2Generated?this.zeroIv:this.encryptIv, sourceData, chained);		    
		System.arraycopy(encryptedData, encryptedData.length - this.ivLength, 
				iv2Generated?this.iv2:this.decryptIv, 0, this.ivLength);
		return encryptedData;
	}

	public byte[] cryptBlocks(boolean encrypt, byte[] key, byte[] iv, byte[] sourceData, boolean chained){
		byte[] encryptedData;		 
		log.isDebugEnabled();
		// Zero-pad the data up to a multiple of the IV (block) length
		if (sourceData.length % iv.length != 0) {
			// Example: 37 bytes with a 16-byte IV gives 37 % 16 = 5, so 11 zero bytes are appended
			// for 48; an exact multiple is left as is.
			byte[] temp = ByteUtils.concat(sourceData, new byte[iv.length - (sourceData.length % iv.length)]);
			sourceData = temp;
			log.isDebugEnabled();
		}
		
		// getCryptor returns null for an unsupported cipher type, so this call then throws
		// NullPointerException.
		encryptedData = getCryptor(encrypt).encryptAesCbc(key, sourceData, 
				iv);
		log.isDebugEnabled();
		return encryptedData;
	}
	
	public byte[] decryptIkeMessage(byte[] sourceData, int offset, int len){
		// The true flag selects the cryptor built for cipherType, and after decrypting,
		// cryptSegment copies the segment's last ciphertext block into zeroIv or encryptIv.
		return cryptSegment(true, getCryptKey(), 
				iv2Generated?this.iv2:this.decryptIv, sourceData, offset, len);
	}
	
	public byte[] cryptSegment(boolean encrypt, byte[] key, byte[] iv, byte[] sourceData, int offset, int len){
		byte[] decryptedData = null;
		log.isDebugEnabled();
		// Decrypts only sourceData[offset, offset + len) with the given IV; len must be at least
		// ivLength for the IV update below.
		decryptedData = getCryptor(encrypt).decryptAesCbcRange(key, sourceData, offset, 
				len, iv);
		if(log.isDebugEnabled())
			log.debug("Decrypted data: " + ByteUtils.toHex(decryptedData));
		if(encrypt){//update iv 
			// The last ciphertext block is read from sourceData rather than the output, since CBC
			// chains on ciphertext.
			System.arraycopy(sourceData, offset + len - ivLength, 
					iv2Generated?this.zeroIv:this.encryptIv, 0, ivLength);
		}
		return decryptedData;
	}
	public byte[] computeAuthHash() {
		try {
			// HMAC(SKEYID, g^xi | g^xr | initiator SPI | responder SPI | SA init bytes | IDi
			// bytes); returns null on any failure.
			SecretKey hmacKey = new SecretKeySpec(getSkeyid(), HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			mac.update(getInitiatorPublicKey());
			mac.update(getResponderPublicKey());
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getResponderSpi());
			mac.update(ikeSession.getSaInitBytes());
			mac.update(ikeSession.getIdInitiatorBytes());
			return mac.doFinal();
		} catch (Exception e) {
			log.error(e, e);
		}
		return null;
	}
	
	public static byte[] generateRandomSpi(){
		Random r = new SecureRandom();
		int ispi = 0;
		while (true) {
			// skip values < 4096
			ispi = r.nextInt();
			if (ispi < 4096)
				continue;
			// skip -1
			if (ispi == -1)
				continue;
			
			byte[] spi = ByteUtils.intToBytesBE(ispi);
			// Draws again until the four big-endian bytes match no existing association by
			// findByIv.
			if(SecurityAssociation.findByIv(spi)== null)
				return spi;
		}
	}

	public byte[] computeAuthHashReverse() {
		try {
			// Mirror of computeAuthHash: public values and SPIs are swapped and IDr bytes replace
			// IDi.
			SecretKey hmacKey = new SecretKeySpec(getSkeyid(), HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			mac.update(getResponderPublicKey());
			mac.update(getInitiatorPublicKey());
			mac.update(ikeSession.getResponderSpi());
			mac.update(ikeSession.getInitiatorSpi());
			mac.update(ikeSession.getSaInitBytes());
			mac.update(ikeSession.getIdResponderBytes());
			return mac.doFinal();
		} catch (Exception e) {
			log.error(e, e);
		}
		return null;
	}

	public byte[] computeHash3(int messageId, byte[] nibData, byte[] nrbData){
		try{
			// Keyed with the SKEYID_a from the session's config object, not this object's skeyidA
			// field. Input is 0x00 | messageId as four big-endian bytes | nib | nrb; the result is
			// also kept in hash3.
			SecretKey hmacKey = new SecretKeySpec(ikeSession.getConfig().getSkeyidA(), HMAC_SHA1);
			Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
			mac.init(hmacKey);
			mac.update(ByteUtils.byteToArray((byte)0));
			mac.update(ByteUtils.intToBytesBE(messageId));
			mac.update(nibData);
			mac.update(nrbData);
			hash3 = mac.doFinal();
			if(log.isDebugEnabled())
				log.debug("real hash3: " + ByteUtils.toHex(hash3));
			return hash3;
		}catch(Exception e){
			log.error(e, e);
		}
		return null;
	}
	
	// HMAC-SHA1 truncated to 12 bytes; the Mac is cached per direction while the key stays the same
	public byte[] computeTruncatedHmac(boolean in,  byte[] data, int offset, int len){
				        try {
				        	// Inbound data is checked with the responder ESP hash key, outbound
				        	// with the initiator key, each with its own cache.
				        	byte[] keyData = in?this.getResponderEspHashKey():this.getInitiatorEspHashKey();  
				            Mac mac = null;
				            SecretKey hmacKey = null;
				            if(in){
				            	// A cache hit needs byte equality with the stored key copy;
				            	// because a clone is stored, replacing or changing the key array
				            	// forces a rebuild.
				            	if(this.macKeyCache != null && ByteUtils.arrayEquals(keyData, this.macKeyCache)){
				            		 mac = this.macCache;
				            		 hmacKey = this.macKeyObj;
				            	}
				            }else{
				            	if(this.macKeyCacheAlt != null && ByteUtils.arrayEquals(keyData, this.macKeyCacheAlt)){
				            		 mac = this.macCacheAlt;
				            		 hmacKey = this.macKeyObjAlt;
				            	}
				            }
				            
				            
				            if(mac == null){
				            	hmacKey = new SecretKeySpec(keyData, HMAC_SHA1);
					            mac = Mac.getInstance(hmacKey.getAlgorithm());
								mac.init(hmacKey);
								if(in){
									this.macCache = mac;
									this.macKeyCache = keyData.clone();
									this.macKeyObj = hmacKey;
								}else{
									this.macCacheAlt = mac;
									this.macKeyCacheAlt = keyData.clone();
									this.macKeyObjAlt = hmacKey;
								}
				            }else{
				            	 // A reused Mac is reset so no earlier partial input leaks into
				            	 // this digest.
				            	 mac.reset();
				            }
				       
				            mac.update(data, offset, len);
				            byte[] result = mac.doFinal();
				            // Keeps the first 12 of the 20 HMAC-SHA1 bytes.
				            return ByteUtils.copyRange(result, 0, 12);
				        } catch (Exception e) {
				        		log.error(e, e);
				        }
				        return null;
				    }
	
	public static byte[] encodeDhKeyBytes(DHKey key) {
		byte[] y = null;
		if (key instanceof DHPublicKey) {
			// BigInteger yields big-endian two's complement, which may carry a leading zero sign
			// byte.
			y = ((DHPublicKey) key).getY().toByteArray();
		} else if (key instanceof DHPrivateKey) {
			y = ((DHPrivateKey) key).getX().toByteArray();
		}
		if (y == null)
			return null;
		// Drop the sign byte that BigInteger adds
		if (y.length % 8 != 0 && y[0] == 0) {
			y = Arrays.copyOfRange(y, 1, y.length);
		}
		// Left-pad a public value with zeros to the full prime length
		if (key instanceof DHPublicKey) {
			// Byte length of p, e.g. 128 for a 1024-bit prime; a 127-byte public value gets one
			// leading zero. Private values are never padded.
			int pLen = (key.getParams().getP().bitLength() + 7) / 8;
			if (y.length < pLen) {
				byte[] padded = new byte[pLen];
				System.arraycopy(y, 0, padded, pLen - y.length, y.length);
				y = padded;
			}
		}
		return y;

	}

	public static DHPublicKey createDhPublicKey(DHParameterSpec dhParams,
			byte[] publicKeyBytes) {
		// dhParams is dereferenced before the try, so a null spec throws to the caller instead of
		// returning null. Other failures are logged and return null.
		DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(
				toPositiveBigInteger(publicKeyBytes), dhParams.getP(),
				dhParams.getG());
		try {
			return (DHPublicKey) KeyFactory.getInstance("DH").generatePublic(
					publicKeySpec);
		} catch (Exception e) {
			log.error(e, e);
		}
		return null;
	}

	public static DHPrivateKey createDhPrivateKey(DHParameterSpec dhParams,
			byte[] privateKeyBytes) {
		// Same rules as createDhPublicKey, building a private key from unsigned bytes.
		DHPrivateKeySpec privateKeySpec = new DHPrivateKeySpec(
				toPositiveBigInteger(privateKeyBytes), dhParams.getP(),
				dhParams.getG());
		try {
			return (DHPrivateKey) KeyFactory.getInstance("DH")
					.generatePrivate(privateKeySpec);
		} catch (Exception e) {
			log.error(e, e);
		}
		return null;
	}

	private static SecretKey agreeSharedSecret(PrivateKey localPrivateKey,
			PublicKey peerPublicKey) {
		try {
			KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
			keyAgreement.init(localPrivateKey);
			keyAgreement.doPhase(peerPublicKey, true);
			return keyAgreement.generateSecret("DES");
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	// Prepends a zero byte so the bytes are read as an unsigned value
	public static BigInteger toPositiveBigInteger(byte[] bytes) {
		ByteBuffer bbuf = ByteBuffer.allocate(bytes.length + 1);
		bbuf.put((byte) 0);
		bbuf.put(bytes);
		// Example: {0x80} becomes {0x00, 0x80}, read as 128 instead of -128.
		BigInteger p = new BigInteger(bbuf.array());
		return p;
	}

	public void generateDhKeyPair() {
		try {
			keyPairGenerator = KeyPairGenerator.getInstance("DH");

			// The DiffieHellmanParameterSpec maintains these numbers

			if (dhGroupId == 2) {
				// Group id 2 uses group1Prime and 14 uses group14Prime, both with generator 2 and
				// 1024 as the private value length. Any other id keeps the previous dhParams.
				dhParams = new DHParameterSpec(group1Prime, generator, 1024);
			} else if (dhGroupId == 14) {
				dhParams = new DHParameterSpec(group14Prime, generator, 1024);
			}

			keyPairGenerator.initialize(dhParams);

			keyPair = keyPairGenerator.generateKeyPair();

			localPublicKey = (DHPublicKey) keyPair.getPublic();
			// The local public value is stored as the responder key bytes, while the peer's bytes
			// arrive through setInitiatorPublicKey.
			responderPublicKey = encodeDhKeyBytes(localPublicKey);
			localPrivateKey = (DHPrivateKey) keyPair.getPrivate();

		} catch (Exception e) {
			log.error(e, e);
		}
	}

	private void computeSharedSecret() {
		try {
			// Needs localPrivateKey and the peerPublicKey built by setInitiatorPublicKey.
			// generateSecret() returns the raw g^xy bytes used in SKEYID_d, SKEYID_a and SKEYID_e.
			KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
			keyAgree.init(localPrivateKey);
			keyAgree.doPhase(peerPublicKey, true);
			sharedSecret = keyAgree.generateSecret();
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	public byte[] getInitiatorPublicKey() {
		return initiatorPublicKey;
	}

	public void setInitiatorPublicKey(byte[] initiatorPublicKey) {
		this.initiatorPublicKey = initiatorPublicKey;
		// Also parses the bytes into peerPublicKey with the current dhParams, so the group must
		// already be set up by generateDhKeyPair.
		this.peerPublicKey = createDhPublicKey(dhParams, initiatorPublicKey);
	}

	public byte[] getResponderPublicKey() {
		return responderPublicKey;
	}

	public void setResponderPublicKey(byte[] responderPublicKey) {
		this.responderPublicKey = responderPublicKey;
		// Replaces localPublicKey with one parsed from the given bytes under the current dhParams.
		this.localPublicKey = createDhPublicKey(dhParams,
				this.responderPublicKey);
	}

	public void setLocalPrivateKey(byte[] privateKeyBytes) {
		// Parses the bytes with the current dhParams; computeSharedSecret then uses this key.
		localPrivateKey = createDhPrivateKey(dhParams, privateKeyBytes);
	}

	public byte[] getInitiatorNonce() {
		return initiatorNonce;
	}

	public void setInitiatorNonce(byte[] initiatorNonce) {
		this.initiatorNonce = initiatorNonce;
	}

	public byte[] getResponderNonce() {
		return responderNonce;
	}

	public void setResponderNonce(byte[] responderNonce) {
		this.responderNonce = responderNonce;
	}

	public String getPreSharedKey() {
		return preSharedKey;
	}

	public void setPreSharedKey(String preSharedKey) {
		this.preSharedKey = preSharedKey;
	}

	public byte[] getSkeyidD() {
		return skeyidD;
	}

	public byte[] getSkeyidA() {
		return skeyidA;
	}

	public byte[] getSkeyidE() {
		return skeyidE;
	}

	public SecurityAssociation getIkeSession() {
		return ikeSession;
	}

	public void setIkeSession(SecurityAssociation ikeSession) {
		this.ikeSession = ikeSession;
	}

	public byte[] getCryptKey() {
		return cryptKey;
	}


	private byte[] getEncryptIv() {
		return encryptIv;
	}

	private void setEncryptIv(byte[] encryptIv) {
		this.encryptIv = encryptIv;
	}

	public byte[] getDecryptIv() {
		return decryptIv;
	}

	public void setDecryptIv(byte[] decryptIv) {
		this.decryptIv = decryptIv;
	}

	public byte[] getSkeyid() {
		return skeyid;
	}

	public byte[] getInitiatorEspKeys() {
		return initiatorEspKeys;
	}

	public void setInitiatorEspKeys(byte[] initiatorEspKeys) {
		this.initiatorEspKeys = initiatorEspKeys;
	}

	public byte[] getResponderEspKeys() {
		return responderEspKeys;
	}

	public void setResponderEspKeys(byte[] responderEspKeys) {
		this.responderEspKeys = responderEspKeys;
	}

	public byte[] getResponderEspHashKey() {
		return responderEspHashKey;
	}

	public byte[] getInitiatorEspHashKey() {
		return initiatorEspHashKey;
	}

	public byte[] getZeroIv() {
		return zeroIv;
	}

	public byte[] getHash3() {
		return hash3;
	}

	public void setHash3(byte[] hash3) {
		this.hash3 = hash3;
	}

	public byte getCipherType() {
		return cipherType;
	}

	public void setCipherType(byte cipherType) {
		this.cipherType = cipherType;
	}

	public byte getDhGroupId() {
		return dhGroupId;
	}

	public void setDhGroupId(byte dhGroupId) {
		this.dhGroupId = dhGroupId;
	}

	public boolean isIv2Generated() {
		return iv2Generated;
	}

	public void setIv2Generated(boolean encryptionInitialized) {
		// Clearing the flag lets deriveIv2 compute iv2 again and switches the crypt methods back
		// to encryptIv and decryptIv.
		this.iv2Generated = encryptionInitialized;
	}
 

	public byte[] getSeedBytes() {
		return seedBytes;
	}

	public void setSeedBytes(byte[] seedBytes) {
		this.seedBytes = seedBytes;
	}

	public int getIvLength() {
		return ivLength;
	}

	public  Cryptor getCryptor(boolean encrypt){
		if(encrypt){
			// Encryptor comes from cipherType and decryptor from responderCipherType. Each is
			// built once and cached; an unsupported type is logged, nothing is cached, and null is
			// returned.
			if(this.encryptor != null)
				return this.encryptor;
			 else if(cipherType == 7)
    			 this.encryptor = new AesCryptor(32);		    			 
    		else  if(cipherType == 5){
    			this.encryptor = new TripleDesCipher();  
    		}else{
    			log.error("Can't support cryption type:" + cipherType);
    			return null;
    		}
			return this.encryptor;
		} else{
			if(this.decryptor != null)
				return this.decryptor;
			else if(responderCipherType == 7)
    			 this.decryptor = new AesCryptor(this.espKeyLength);		    			 
    		else  if(responderCipherType == 5){
    			this.decryptor = new TripleDesCipher(); 
    		}else{
    			log.error("Can't support cryption type:" + responderCipherType);
    			return null;
    		}
			return this.decryptor;
		}
		 
	}

	public byte getResponderCipherType() {
		return responderCipherType;
	}

	public void setResponderCipherType(byte responderCipherType) {
		this.responderCipherType = responderCipherType;
	}

	public int getEspKeyLength() {
		return espKeyLength;
	}

	public void setEspKeyLength(int espKeyLength) {
		this.espKeyLength = espKeyLength;
	}

	public int getIvSize() {
		return ivSize;
	}

	/**
	 * Sets only ivSize; the cipher code reads ivLength, which this does not change.
	 */
	public void setIvSize(int ivLength) {
		this.ivSize = ivLength;
	}

	public IkeKeys getLinkedKeys() {
		return linkedKeys;
	}

	public void setLinkedKeys(IkeKeys linkChild) {
		this.linkedKeys = linkChild;
	}
	
	 
}
