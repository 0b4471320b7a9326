/*
 * Defines the short codes for attribute types and turns a code into a readable name for logs, as
 * Avp.toString does. nameOf switches on the constants below. Every listed code gets its own name,
 * and any other code falls to the default branch.
 */
package pptp.avp;

public class AvpType 
{
     /**
     *   type definition:<br>
     *   <blockquote>
     *     0  Message Type <br>
     *     2  Protocol Version <br>
     *     3  Framing Capabilites <br>
     *     4  Bearer Capabilites <br>
     *     6  Firmware Revision version <br>
     *     7  Host Name <br>
     *     8  Vendor Name <br>
     *     9  Assigned ID<br>
     *     10 Receive Window Size <br>
     *     14 Assigned Session ID <br>
     *     15 Call Serial Number <br>
     *   </blockquote>
     *     
     */
     
    public static final short MESSAGE_TYPE = 0;
    public static final short PROTOCOL_VERSION = 2;
    public static final short FRAMING_CAPABILITIES = 3;
    public static final short BEARER_CAPABILITIES = 4;
    public static final short FIRMWARE_REVISION_VERSION = 6;
    public static final short HOST_NAME = 7;
    public static final short VENDOR_NAME = 8;
    public static final short ASSIGNED_ID = 9;
    public static final short RECEIVE_WINDOW_SIZE = 10;
    public static final short ASSIGNED_SESSION_ID = 14;
    public static final short CALL_SERIAL_NUMBER = 15;

    public static String nameOf(final short shortType) 
    {
        String name = null;
        switch (shortType) 
        {
        // Code 0 is reported as TYPE, not as MESSAGE_TYPE.
        case MESSAGE_TYPE:
            name = "TYPE";
            break;
        case PROTOCOL_VERSION:
            name = "PROTOCOL_VERSION";
            break;
        case FRAMING_CAPABILITIES:
            name = "FRAMING_CAPABILITIES";
            break;
        case BEARER_CAPABILITIES:
            name = "BEARER_CAPABILITIES";
            break;
        case FIRMWARE_REVISION_VERSION:
            name = "FIRMWARE_REVISION_VERSION";
            break;
        case HOST_NAME:
            name = "HOST_NAME";
            break;
        case VENDOR_NAME:
            name = "VENDOR_NAME";
            break;
        case ASSIGNED_ID:
            name = "ASSIGNED_ID";
            break;
        case RECEIVE_WINDOW_SIZE:
            name = "RECEIVE_WINDOW_SIZE";
            break;
        case ASSIGNED_SESSION_ID:
            name = "ASSIGNED_SESSION_ID";
            break;
        case CALL_SERIAL_NUMBER:
            name = "CALL_SERIAL_NUMBER";
            break;
        default:
            // Unknown codes are shown in hex after widening to int. For example, 16 gives unknown
            // avp type:10, and -1 gives unknown avp type:ffffffff because the sign is extended.
            name = new StringBuilder("unknown avp type:").
                    append(Integer.toHexString(shortType)).toString();
        }

        return name;
    }
}
