package ET299jni;

/**
 * Stand-in for the USB token's JNI error (see CET299). Unchecked; the message names the failed
 * call and its error code, for example "FindToken(0x1)", which is what callers match on.
 */
public class RTException extends RuntimeException {
	public RTException(String call, int code) {
		super(call + "(0x" + Integer.toHexString(code) + ")");
	}
}
