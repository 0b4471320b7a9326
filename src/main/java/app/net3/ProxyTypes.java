/*
 * Integer codes for proxy protocols and proxy kinds, with conversions from a code to a name and
 * from a name string to a code.
 */
package app.net3;

public class ProxyTypes {
	public static final int PROTO_DIRECT = 0;
	public static final int PROTO_HTTP = 1;
	public static final int PROTO_SOCKS = 2;
	public static final int PROTO_FTP_UNUSED = 3;
	public static final int PROTO_4 = 4;
	public static final int PROTO_5 = 5;
	public static final int PROTO_6 = 6;
	public static final int PROTO_7 = 7;
	public static final int PROTO_8 = 8;
	
	public static final int KIND_NONE = 0;
	public static final int KIND_HTTP = 1;
	public static final int KIND_SOCKS = 2;
	public static final int KIND_DIRECT = 3;

	/**
	 * Only HTTP and SOCKS get their own names. Every other code, including PROTO_7, returns
	 * "DIRECT".
	 */
	public static final String proxyTypeName( int proxyType )
	{
		switch ( proxyType )
		{
		case ProxyTypes.PROTO_HTTP :
		{
			return "HTTP" ;
		}
		case ProxyTypes.PROTO_SOCKS :
		{
			return "SOCKS" ;
		}
		case ProxyTypes.PROTO_DIRECT :
		default :
		{
			return "DIRECT" ;
		}
		}
		
	}
	
	/**
	 * The name is trimmed and matched case-insensitively, so " Socks " gives 2. Null, blank and
	 * unrecognised names give DIRECT. "ftp" gives PROTO_7, not PROTO_FTP_UNUSED, so
	 * proxyTypeName(proxyTypeCode("ftp")) is "DIRECT".
	 */
	public static final int proxyTypeCode( String proxyType )
	{
		if ( proxyType == null ) return PROTO_DIRECT ;
		proxyType = proxyType.trim() ;
		if ( proxyType.equals( "" ) ) return PROTO_DIRECT ;
		if ( proxyType.equalsIgnoreCase("http") ) return PROTO_HTTP ;
		if ( proxyType.equalsIgnoreCase("ftp") ) return PROTO_7 ;
		if ( proxyType.equalsIgnoreCase("socks") ) return PROTO_SOCKS ;
		if ( proxyType.equalsIgnoreCase("direct") ) return PROTO_DIRECT ;
		
		return PROTO_DIRECT ;
	}
}
