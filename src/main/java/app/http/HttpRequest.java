/*
 * Parses and rebuilds the start line of an HTTP request, holding method, scheme, host, port, path
 * and version in fields. parseStartLine splits the line and passes the target to parseConnectLine
 * for CONNECT or to parseUri otherwise; buildStartLine reverses this, writing a Host header and
 * choosing absolute or path-only form. Port 0 and the default port 80 are both left out of
 * rendered host strings.
 */
package app.http;

import app.util.IntParser;

public class HttpRequest extends HttpMessage {

    protected String method = null;

    protected String scheme = null;

    protected String host = null;

    protected int port = 0;

    protected String path = null;

    protected String version = null;

    /**
     * True when the request target carried a host, so the start line is rebuilt in absolute form.
     */
    protected boolean absoluteUri = false;

    public HttpRequest() {
        // empty
    }

    private int defaultPort = 80;

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setPortIfValid(int testPort)

    {
        if (testPort > 0)
            port = testPort;
    }

    public void setAbsoluteUri(boolean isEbsolute) {
        absoluteUri = isEbsolute;
    }

    public boolean isAbsoluteUri() {
        return absoluteUri;
    }

    @Override
    public void buildStartLine()

    {
        String hstr = host;

        if (port != getDefaultPort() && port != 0)
            hstr += ":" + port;
        setHeader("Host", hstr);

        if (absoluteUri)
            startLine = method + ' ' + getUri() + ' ' + version;
        else
            startLine = method + ' ' + getPath() + ' ' + version;
    }

    /**
     * Example: "proxy.test:443 HTTP/1.1" gives host "proxy.test", port 443, path "proxy.test:443"
     * and version "HTTP/1.1". Without a colon pos1 takes the space position, so the port stays at
     * 80; a non-numeric port also falls back to 80.
     */
    protected void parseConnectLine(String line)

    {
        int pos = line.indexOf("://");
        if (pos != -1)
            line = line.substring(pos + 3);

        String portStr = String.valueOf(getDefaultPort());
        int pos1 = line.indexOf(':');
        int pos2 = line.indexOf(' ', pos1 + 1);
        if (pos1 == -1)
            pos1 = pos2;
        else
            portStr = line.substring(pos1 + 1, pos2).trim();
        String hstr = line.substring(0, pos1).trim();

        int pstr = IntParser.parseOrDefault(portStr, getDefaultPort());
        host = hstr;
        port = pstr;
        path = line.substring(0, pos2).trim();
        version = line.substring(pos2 + 1).trim();
    }

    @Override
    public void parseStartLine() throws HttpException

    {
        // The inherited state must be non-zero before the inherited startLine is read.
        if (state == 0)
            throw new HttpException("Invalid State");

        String line = startLine.trim();

        int pos = line.indexOf(' ');
        if (pos == -1)
            throw new HttpException("Invalid Start Line:" + line);
        method = line.substring(0, pos).trim();

        line = line.substring(pos + 1).trim();
        if (method.equals("CONNECT"))
            parseConnectLine(line);
        else {
            pos = line.indexOf(' ');
            String uri = "";
            if (pos == -1) {
                System.out.println("22:" + line);
                throw new HttpException("Invalid Start Line");
            } else {
                uri = line.substring(0, pos);
            }
            parseUri(uri);
            version = line.substring(pos + 1).trim();

            // parseUri has already set the flag, but it is forced false whenever no host was
            // found, so a relative target is rebuilt path-only.
            setAbsoluteUri(true);
            if (host == null || host.length() == 0)
                setAbsoluteUri(false);
        }
    }

    public String getMethod() {
        return method;
    }

    public String getVersion() {
        return version;
    }

    /**
     * When no host was parsed, falls back to the Host header and stores it through setHost, which
     * also takes any port from it; the local variable shadows the field, so the last line returns
     * the field.
     */
    public String getHost() {
        if (host == null || host.length() == 0) {
            String host = getHeader("Host");
            if (host == null)
                return null;
            setHost(host);

        }
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getUri()

    {
        String result = "";
        if (!isAbsoluteUri())
            return path;
        result += scheme + "://" + host;
        if (port != getDefaultPort() && port != 0)
            result += ":" + port;

        result += path;
        return result;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    // a "host:port" value also sets the port
    public void setHost(String host) {
        this.host = host;
        int pos = this.host.indexOf(':');
        if (pos != -1) {
            // A non-numeric port such as in "h:abc" sets the port to 80 and still strips the
            // suffix.
            this.port = IntParser.parseOrDefault(this.host.substring(pos + 1),
                    getDefaultPort());
            this.host = this.host.substring(0, pos);
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void parseUri(String line)

    {
        String uri = line.trim();

        scheme = "";
        host = "";
        port = 0;
        path = "";

        int pos = uri.indexOf("://");
        if (pos != -1) {

            if (pos > 0)
                scheme = uri.substring(0, pos);
            uri = uri.substring(pos + 3);
            pos = uri.indexOf('/');
            if (pos == -1) {
                setHost(uri);
                path = "/";
            } else {
                setHost(uri.substring(0, pos));
                path = uri.substring(pos);
            }
            setAbsoluteUri(true);
        } else {
            setAbsoluteUri(false);
            path = uri;
        }

        if (scheme.length() == 0)
            scheme = "http";
        if (path.length() == 0)
            path = "/";
    }

}
