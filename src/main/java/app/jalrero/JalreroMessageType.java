/*
 * Defines the message-type bytes sent as each datagram's first byte and the error codes carried in
 * the reply's errorCode field. ERROR_NO_RESPONSE is only set locally by the client.
 */
package app.jalrero;

public class JalreroMessageType
{  
	public static final byte UPDATE_REQUEST = 10;
	public static final byte UPDATE_REPLY = 11;
	public static final byte QUERY_REQUEST = 12;
	public static final byte QUERY_REPLY = 13;
	
	public static final int ERROR_NONE = 0;
	public static final int ERROR_NO_RECORD = 1;
	public static final int ERROR_NO_USER = 2;
	public static final int ERROR_BAD_PASSWORD = 3;
	public static final int ERROR_NO_RESPONSE	= 4;
}
