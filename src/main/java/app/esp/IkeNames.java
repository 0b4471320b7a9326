/*
 * Turns IKE payload and exchange type bytes into names for log lines. Both lookups are plain
 * switches, and any value they do not list comes back as text with the byte read unsigned. For
 * example, the byte 0x84 gives "unknown payload:132" rather than a negative number.
 */
package app.esp;

/**
 * Names of the ISAKMP payload and exchange types (RFC 2408, RFC 3947) for the logs.
 */
public class IkeNames {

	public static String getPayloadName(byte type) {
		switch (type) {
		case 0:
			return "NONE";
		case 1:
			return "SA";
		case 2:
			return "PROPOSAL";
		case 3:
			return "TRANSFORM";
		case 4:
			return "KEY_EXCHANGE";
		case 5:
			return "IDENTIFICATION";
		case 6:
			return "CERTIFICATE";
		case 7:
			return "CERTIFICATE_REQUEST";
		case 8:
			return "HASH";
		case 9:
			return "SIGNATURE";
		case 10:
			return "NONCE";
		case 11:
			return "NOTIFICATION";
		case 12:
			return "DELETE";
		case 13:
			return "VENDOR_ID";
		case 20:
			return "NAT_D";
		case 21:
			return "NAT_OA";
		default:
			return "unknown payload:" + (type & 0xff);
		}
	}

	public static String getExchangeName(byte type) {
		switch (type) {
		case 1:
			return "BASE";
		case 2:
			return "IDENTITY_PROTECTION";
		case 3:
			return "AUTHENTICATION_ONLY";
		case 4:
			return "AGGRESSIVE";
		case 5:
			return "INFORMATIONAL";
		case 32:
			return "QUICK_MODE";
		default:
			return "unknown exchange:" + (type & 0xff);
		}
	}
}
