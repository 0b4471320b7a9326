package ET299jni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor's JNI binding of a USB token (the hardware and its native library
 * can't be had). The token is the file usbtoken.properties in the working directory: it is
 * plugged in while the file exists, and an empty file is a factory-fresh token (PID ffffffff,
 * user and security officer PIN ffffffffffffffff). The file keeps its PID, PINs, keys and the
 * 1000-byte data area across starts. Each CET299 is one session: OpenToken opens it, Verify
 * unlocks the user (data area, HMAC) or the security officer (PID, keys, setup).
 */
public class CET299 implements IET299 {
	private static final int DATA_SIZE = 1000;
	private static final int NO_TOKEN = 1, NOT_OPEN = 2, WRONG_PIN = 3, DENIED = 4, BAD_ARGUMENT = 5;
	private static final String FACTORY_PIN = "ffffffffffffffff";

	private boolean open = false;
	private boolean userVerified = false;
	private boolean soVerified = false;

	private static File tokenFile() {
		return new File(System.getProperty("user.dir"), "usbtoken.properties");
	}

	private static synchronized Properties load(String call) {
		File file = tokenFile();
		if (!file.exists())
			throw new RTException(call, NO_TOKEN);
		Properties token = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				token.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RTException(call, NO_TOKEN);
		}
		return token;
	}

	private static synchronized void store(String call, Properties token) {
		try {
			OutputStream out = new FileOutputStream(tokenFile());
			try {
				token.store(out, "USB token stand-in");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new RTException(call, NO_TOKEN);
		}
	}

	private Properties session(String call, boolean user, boolean so) {
		Properties token = load(call);
		if (!open)
			throw new RTException(call, NOT_OPEN);
		if ((user && !userVerified) || (so && !soVerified))
			throw new RTException(call, DENIED);
		return token;
	}

	public void FindToken(byte[] pid, int[] count) {
		if (!load("FindToken").getProperty("pid", "ffffffff").equalsIgnoreCase(new String(pid)))
			throw new RTException("FindToken", NO_TOKEN);
		count[0] = 1;
	}

	public void OpenToken(byte[] pid, int index) {
		if (!load("OpenToken").getProperty("pid", "ffffffff").equalsIgnoreCase(new String(pid)))
			throw new RTException("OpenToken", NO_TOKEN);
		open = true;
		userVerified = false;
		soVerified = false;
	}

	public void CloseToken() {
		open = false;
		userVerified = false;
		soVerified = false;
	}

	public void Verify(int which, byte[] pin) {
		Properties token = session("Verify", false, false);
		boolean ok = new String(pin).equals(token.getProperty(which == 0 ? "userpin" : "sopin", FACTORY_PIN));
		if (!ok)
			throw new RTException("Verify", WRONG_PIN);
		if (which == 0)
			userVerified = true;
		else
			soVerified = true;
	}

	public void ChangeUserPIN(byte[] oldPin, byte[] newPin) {
		Properties token = session("ChangeUserPIN", false, false);
		if (!new String(oldPin).equals(token.getProperty("userpin", FACTORY_PIN)))
			throw new RTException("ChangeUserPIN", WRONG_PIN);
		token.setProperty("userpin", new String(newPin));
		store("ChangeUserPIN", token);
	}

	/** The data area; the file leaves out its trailing zero bytes. */
	private static byte[] data(Properties token) {
		return Arrays.copyOf(unhex(token.getProperty("data", "")), DATA_SIZE);
	}

	private static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static void checkRange(String call, int offset, int len, byte[] buf) {
		if (offset < 0 || len < 0 || offset + len > DATA_SIZE || buf.length < len)
			throw new RTException(call, BAD_ARGUMENT);
	}

	public void Read(int offset, int len, byte[] buf) {
		Properties token = session("Read", true, false);
		checkRange("Read", offset, len, buf);
		System.arraycopy(data(token), offset, buf, 0, len);
	}

	public void Write(int offset, int len, byte[] bytes) {
		Properties token = session("Write", true, false);
		checkRange("Write", offset, len, bytes);
		byte[] data = data(token);
		System.arraycopy(bytes, 0, data, offset, len);
		int used = DATA_SIZE;
		while (used > 0 && data[used - 1] == 0)
			used--;
		token.setProperty("data", hex(Arrays.copyOf(data, used)));
		store("Write", token);
	}

	private static String md5Hex(byte[] seed, int seedLen) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(Arrays.copyOf(seed, seedLen)));
		} catch (Exception e) {
			throw new RTException("MD5", BAD_ARGUMENT);
		}
	}

	public void GenPid(byte[] seed, int seedLen, byte[] pid) {
		Properties token = session("GenPid", false, true);
		String newPid = md5Hex(seed, seedLen).substring(0, 8).toUpperCase();
		token.setProperty("pid", newPid);
		store("GenPid", token);
		System.arraycopy(newPid.getBytes(), 0, pid, 0, 8);
	}

	public void GenSoPIN(byte[] seed, int seedLen, byte[] soPin) {
		Properties token = session("GenSoPIN", false, true);
		String newPin = md5Hex(seed, seedLen).substring(16);
		token.setProperty("sopin", newPin);
		store("GenSoPIN", token);
		System.arraycopy(newPin.getBytes(), 0, soPin, 0, 16);
	}

	/** Retry limits are not kept: the stand-in only checks the security officer's access. */
	public void SetupToken(int size, int soRetries, int userRetries, int flags) {
		session("SetupToken", false, true);
	}

	public void SetKey(int keyId, byte[] key) {
		Properties token = session("SetKey", false, true);
		token.setProperty("key." + keyId, hex(key));
		store("SetKey", token);
	}

	/** Trailing zero bytes of a key don't change an HMAC, so the zero-padded key works as is. */
	private static void hmac(String call, byte[] key, byte[] data, int dataLen, byte[] digest) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			mac.update(data, 0, dataLen);
			System.arraycopy(mac.doFinal(), 0, digest, 0, 16);
		} catch (Exception e) {
			throw new RTException(call, BAD_ARGUMENT);
		}
	}

	public void MD5HMAC(int keyId, byte[] data, int dataLen, byte[] digest) {
		String key = session("MD5HMAC", true, false).getProperty("key." + keyId);
		if (key == null)
			throw new RTException("MD5HMAC", BAD_ARGUMENT);
		hmac("MD5HMAC", unhex(key), data, dataLen, digest);
	}

	public void SoftMD5HMAC(byte[] data, int dataLen, byte[] key, int keyLen, byte[] keyBuffer, byte[] digest) {
		Arrays.fill(keyBuffer, (byte) 0);
		System.arraycopy(key, 0, keyBuffer, 0, Math.min(keyLen, keyBuffer.length));
		hmac("SoftMD5HMAC", Arrays.copyOf(key, keyLen), data, dataLen, digest);
	}
}
