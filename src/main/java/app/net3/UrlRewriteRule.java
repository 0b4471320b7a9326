package app.net3;

import java.util.StringTokenizer;

import app.http.HttpRequest;
import app.http.HttpResponse;

public class UrlRewriteRule {

	private boolean enabled = true;
	/**
	 * URL prefix
	 */
	protected String prefix = "";
	/**
	 *  Target path ( URL base )
	 */	
	protected String path = "";
	
	/**
	 * The setters only ever set this to true; only setAbsolute clears it.
	 */
	protected boolean absolute = false;
	private static final String HTTP_PREFIX = "http://";

	/**
	 * A prefix string that mark the string as a URRule
	 */
	public static final String PREFIX_TAG = "URMC:" ;
	
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}
	
	public boolean isAbsolute() 
	{
		return absolute;
	}
	public void setAbsolute(boolean absolute) 
	{
		this.absolute = absolute;
	}
	public String getPrefix() 
	{
		return prefix;
	}
	
	public String getPath() 
	{
		return path;
	}
	

	/**
	 * Extra leading slashes are cut to one ("///a" becomes "/a"). null and "/" are rejected and
	 * leave the old value. Without "://" a leading slash is forced ("a/b" becomes "/a/b") and
	 * absolute is set.
	 */
	public boolean setPrefix( String prefix )
	{
		if ( prefix == null ) return false;
		
		while ( prefix.startsWith( "//" ) ) prefix = prefix.substring( 1 );
		
		if ( prefix.equals( "/" ) ) return false;
		
		if ( prefix.indexOf( "://" ) == -1 )
		{
			if ( ! prefix.startsWith( "/" ) ) prefix = "/" + prefix;
			this.setAbsolute( true );
		}
		this.prefix = prefix ;
		return true;
	}
	
    /**
     * Same normalisation and rejection rules as setPrefix.
     */
    public boolean setPath( String path )
	{
		if ( path == null ) return false;
		
		while ( path.startsWith( "//" ) ) path = path.substring( 1 );
		
		if ( path.equals( "/" ) ) return false;
		
		if ( path.indexOf( "://" ) == -1 )
		{
			if ( ! path.startsWith( "/" ) ) path = "/" + path;
			this.setAbsolute( true );
		}
		
		this.path = path ;
		return true;
	}
	
	public String getRawPath()
	{
		return this.path ;
	}
	
	/**
	 * Case-insensitive prefix test; an empty prefix never matches.
	 */
	public boolean matchesPrefix( String url )
	{
		if ( url == null ) return false;
		
		url = url.toLowerCase();
		String prefix = this.prefix.toLowerCase();
		
		if ( prefix == null || prefix.equals("") ) return false;
		
		return url.startsWith( prefix );
	}
	
	/**
	 * Example: prefix "/app", path "/srv/", url "/app/X" gives end "/X"; the duplicate slash is
	 * dropped, giving "/srv/X". The match ignores case, but the rest of the url keeps its case. A
	 * url equal to the prefix keeps end "/", giving "/srv/".
	 */
	public String rewriteUrl( String url )
	{
		String rawPath = getRawPath();
		String prefix = getPrefix();
		String end = "/";
		
		if ( prefix == null || prefix.equals("") ) return url;
		if ( rawPath == null || rawPath.equals("") ) return url;
		
		//Don't undertake this URL
		if ( ! this.matchesPrefix( url ) ) return url;
		
		if ( url == null || url.equals("") ) return rawPath;
		
		int pos = prefix.length();
		if ( pos < url.length() )
		{
			end = url.substring( pos );
		} //end of if ()
		
		if ( (rawPath.endsWith( "/" )) && (end.startsWith( "/" ) ) )
		{
			rawPath = rawPath.substring(0, rawPath.length() - 1 ) ;
		} //end of if ()
		
		return rawPath + end ;
	}
	
	/**
	 * Returns false when rewriteUrl leaves the uri unchanged. The Host header is replaced only if
	 * the request already had one, using the host taken from the rewritten uri.
	 */
	public boolean rewriteRequest( HttpRequest request )
	{
		if ( request == null ) return false;
		
		String uri = request.getUri() ;
		String host = request.getHeader( "Host" ) ;
		String rewrotedUrl = this.rewriteUrl( uri );
		
		if ( uri.equals( rewrotedUrl ) )
		{
			//No change happened, just return directly
			return false;
		}
		else
		{
			//Update the uri of request
			request.parseUri( rewrotedUrl ) ;
			
			if ( host != null && (! host.equals("") ) )
			{
				host = extractHost( rewrotedUrl );
				if ( host != null && (! host.equals("") ) )
				{
					//If a host is found, save it to request
					request.setHeader( "Host", host );
				} //end of if ()
			} //end of if ()
			return true;
		} //end of if ()
	}
	
	/**
	 * Only the Location header is rewritten; a missing or empty one returns false.
	 */
	public boolean rewriteResponse( HttpResponse response )
	{
		if ( response == null ) return false;
		
		String location = response.getHeader( "Location" ) ;
		if ( location == null || location.equals( "" ) ) return false;
		
		String rewrotedUrl = this.rewriteUrl( location );
		if ( location.equals( rewrotedUrl ) )
		{
			//no updated, just return
			return false;
		}
		else
		{
			//Replace the location with a new one
			response.setHeader( "Location", rewrotedUrl ) ;
			return true;
		} //end of if ()
	}
	
	public static String extractHost( String url )
	{
		HttpRequest req = new HttpRequest();
		req.parseUri( url );
		// the port is kept when the uri names one
		return req.getHost() != null && req.getPort() != 0 ? req.getHost() + ":" + req.getPort() : req.getHost();
	}
	
	/**
	 * Null parts become empty; for example ("/a", "/b") gives "URMC:/a;/b;".
	 */
	public static String encodeParts( String proxy1, String proxy2 )
	{
		if ( proxy1 == null ) proxy1 = "" ;
		if ( proxy2 == null ) proxy2 = "" ;
		String str = PREFIX_TAG + proxy1 + ';' ;
		str += proxy2 + ";" ;
		return str;
	}
	
	/**
	 * StringTokenizer skips empty tokens, so a lone token is always taken as the prefix, and
	 * tokens after the second are ignored. The setters' results are not checked, so a rejected
	 * part leaves that field at "".
	 */
	public static UrlRewriteRule decodeParts( String proxy )
	{
		if ( proxy == null ) return null ;
		if ( ! proxy.startsWith( PREFIX_TAG ) ) return null ;
		
		if ( proxy.length() <= PREFIX_TAG.length() ) return null;
		
		String prefix = "", path = "";
		
		proxy = proxy.substring( PREFIX_TAG.length() ) ;
		
		StringTokenizer st = new StringTokenizer( proxy , ";") ;
		int idx = 2;
		
		while ( st.hasMoreTokens() )
		{
			String item = st.nextToken() ;
			switch ( idx )
			{
			case 2 :
				prefix = item;
				break;
			case 1 :
				path = item;
				break;
			}
			idx--;
		} //end of while (st.hasMoreTokens() )
		
		// idx is still 2 only when no token was found.
		if ( idx > 1 ) return null ;
		
		UrlRewriteRule rule = new UrlRewriteRule();
		rule.setPrefix( prefix );
		rule.setPath( path );
		return rule;
	}
	
	public String toEncodedString()
	{
		return encodeParts( this.prefix, this.path );
	}
}
