/*
 * Numeric constants for PPP framing, the protocol field, control packet codes and LCP and IPCP
 * option types, plus lookups that turn each kind of number into a readable name for logging.
 * Option type numbers overlap between LCP and IPCP, such as 3 for both authentication and IP
 * address, so each option space has its own lookup.
 */
package app.ppp;

public class PppConstants {

	/**
	 * Address byte 0xff followed by control byte 0x03, the usual HDLC-like PPP frame header.
	 */
	public static final short HDLC_ADDRESS_CONTROL = (short) 0xff03;

	/**
	 * Protocol field values; the casts make the 0x8000-and-above ones negative shorts so they can
	 * still be switch case labels.
	 */
	public static final short PROTOCOL_IP = (short) 0x0021;

	public static final short PROTOCOL_IPCP = (short) 0x8021;

	public static final short PROTOCOL_IPV6CP = (short) 0x8057;

	public static final short PROTOCOL_CCP = (short) 0x80fd;

	public static final short PROTOCOL_LCP = (short) 0xc021;

	public static final short PROTOCOL_PAP = (short) 0xc023;

	public static final short PROTOCOL_CHAP = (short) 0xc223;

	/**
	 * Unknown values are returned as text, never null.
	 */
	public static String protocolName(short protocol) {
		String name = null;
		switch (protocol) {
			case PROTOCOL_IP:
				name = "PROTOCOL_IP";
				break;
			case PROTOCOL_IPCP:
				name = "PROTOCOL_IPCP";
				break;
			case PROTOCOL_IPV6CP:
				name = "PROTOCOL_IPV6CP";
				break;
			case PROTOCOL_CCP:
				name = "PROTOCOL_CCP";
				break;
			case PROTOCOL_LCP:
				name = "PROTOCOL_LCP";
				break;
			case PROTOCOL_PAP:
				name = "PROTOCOL_PAP";
				break;
			case PROTOCOL_CHAP:
				name = "PROTOCOL_CHAP";
				break;
			default:
				// The short is widened with its sign, so an unknown 0xc025 prints as ffffc025
				// while 0x0057 prints as 57.
				name = "unknown PPP sub protocol:" + Integer.toHexString(protocol);
		}
		return name;
	}

	// code constants

	public static final byte CODE_CONFIGURE_REQUEST = 1;

	public static final byte CODE_CONFIGURE_ACK = 2;

	public static final byte CODE_CONFIGURE_NAK = 3;

	public static final byte CODE_CONFIGURE_REJECT = 4;

	public static final byte CODE_TERMINATE_REQUEST = 5;

	public static final byte CODE_TERMINATE_ACK = 6;

	public static final byte CODE_REJECT = 7;

	public static final byte CODE_PROTOCOL_REJECT = 8;

	public static final byte CODE_ECHO_REQUEST = 9;

	public static final byte CODE_ECHO_REPLY = 10;

	public static final byte CODE_DISCARD_REQUEST = 11;

	public static final byte CODE_IDENTIFICATION = 12;

	/**
	 * Codes 1 to 12 are the control packet codes shared by LCP and IPCP.
	 */
	public static String codeName(byte code) {
		String name = null;
		switch (code) {
			case CODE_CONFIGURE_REQUEST:
				name = "CODE_CONFIGURE_REQUEST";
				break;
			case CODE_CONFIGURE_ACK:
				name = "CODE_CONFIGURE_ACK";
				break;
			case CODE_CONFIGURE_NAK:
				name = "CODE_CONFIGURE_NAK";
				break;
			case CODE_CONFIGURE_REJECT:
				name = "CODE_CONFIGURE_REJECT";
				break;
			case CODE_TERMINATE_REQUEST:
				name = "CODE_TERMINATE_REQUEST";
				break;
			case CODE_TERMINATE_ACK:
				name = "CODE_TERMINATE_ACK";
				break;
			case CODE_REJECT:
				name = "CODE_REJECT";
				break;
			case CODE_PROTOCOL_REJECT:
				name = "CODE_PROTOCOL_REJECT";
				break;
			case CODE_ECHO_REQUEST:
				name = "CODE_ECHO_REQUEST";
				break;
			case CODE_ECHO_REPLY:
				name = "CODE_ECHO_REPLY";
				break;
			case CODE_DISCARD_REQUEST:
				name = "CODE_DISCARD_REQUEST";
				break;
			case CODE_IDENTIFICATION:
				name = "CODE_IDENTIFICATION";
				break;
			default:
				// Masking with 0xff prints unknown codes as 0 to 255, so (byte) 200 shows as 200
				// rather than -56.
				name = "unknown PPP code:" + (0xff & code);
		}
		return name;
	}

	// option macros
	/** ''' authentication protocol ''' */
	public static final byte OPTION_AUTHENTICATION = 3;

	/** ''' protocol field compression ''' */
	public static final byte OPTION_PROTOCOL_FIELD_COMPRESSION = 7;

	/** ''' address and control field compression ''' */
	public static final byte OPTION_ADDRESS_AND_CONTROL_FIELD_COMPRESSION = 8;

	/** ''' async control character map ''' */
	public static final byte OPTION_ASYNC_CONTROL_CHARACTER_MAP = 2;

	/** ''' magic number ''' */
	public static final byte OPTION_MAGIC_NUMBER = 5;

	/** ''' maximum recieve unit ''' */
	public static final byte OPTION_MAXIMUM_RECEIVE_UNIT = 1;

	/**
	 * Applies only to LCP option types; the same number means something else under IPCP.
	 */
	public static String lcpOptionName(byte option) {
		String name = null;
		switch (option) {
			case OPTION_AUTHENTICATION:
				name = "OPTION_AUTHENTICATION";
				break;
			case OPTION_PROTOCOL_FIELD_COMPRESSION:
				name = "OPTION_PROTOCOL_FIELD_COMPRESSSION";
				break;
			case OPTION_ADDRESS_AND_CONTROL_FIELD_COMPRESSION:
				name = "OPTION_ADDRESS_AND_CONTROL_FIELD_COMPRESSSION";
				break;
			case OPTION_ASYNC_CONTROL_CHARACTER_MAP:
				name = "OPTION_ASYNC_CONTROL_CHARACTER_MAP";
				break;
			case OPTION_MAGIC_NUMBER:
				name = "OPTION_MAGIC_NUMBER";
				break;
			case OPTION_MAXIMUM_RECEIVE_UNIT:
				name = "OPTION_MAXIMUM_RECEIVE_UNIT";
				break;
			default:
				// Unlike codeName, the raw signed byte is printed here, so an option of 200 shows
				// as -56.
				name = "unknown LCP option:" + option;
		}
		return name;
	}

	// ipcp option macros

	// ''' IP address '''
	public static final byte OPTION_IP_ADDRESS = 3;

	// ''' IP secondary-dns '''
	public static final byte OPTION_SECONDARY_DNS = (byte) 131;

	// ''' IP compression protocol '''
	public static final byte OPTION_IP_COMPRESSION_PROTOCOL = 2;

	// ''' IP primary-dns '''
	public static final byte OPTION_PRIMARY_DNS = (byte) 129;

	/**
	 * The DNS options 129 and 131 are stored as negative bytes, which is why the switch matches
	 * them as the cast constants.
	 */
	public static String ipcpOptionName(byte option) {
		String name = null;
		switch (option) {
			case OPTION_IP_ADDRESS:
				name = "OPTION_IP_ADDRESS";
				break;
			case OPTION_SECONDARY_DNS:
				name = "OPTION_SECONDARY_DNS";
				break;
			case OPTION_IP_COMPRESSION_PROTOCOL:
				name = "OPTION_IP_COMPRESSION_PROTOCOL";
				break;
			case OPTION_PRIMARY_DNS:
				name = "OPTION_PRIMARY_DNS";
				break;
			default:
				name = "unknown IPCP option:" + option;
		}
		return name;
	}

	public static final byte ENTRY_1 = 1;

	public static final byte ENTRY_2 = 2;

	public static final byte ENTRY_3 = 3;

	public static final byte ENTRY_4 = 4;

	public static final byte LEVEL_1 = 1;

	public static final byte LEVEL_2 = 2;

	public static final byte LEVEL_3 = 3;
}
