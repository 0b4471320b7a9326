/*
 * Specializes the message for HTTP responses, turning the start line into version, status code and
 * reason phrase and building it back from those fields. The body-changing overrides keep the
 * Content-Length header equal to the body length. setStatusCode also picks a generic reason phrase
 * from the code's hundred range.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * a HTTP response.
 */
public class HttpResponse extends HttpMessage {

    /**
     * Copies the static version when the response is created, so later setHttpVersion calls do not
     * change this response.
     */
    protected String version = httpVersion;
    protected int statusCode = 0;
    protected String reasonPhrase = null;

    public HttpResponse() {
        super();
    }

    @Override
    public void setBody(byte[] buf, int offset, int length) {
        super.setBody(buf, offset, length);
        // Every setBody overload in HttpMessage ends in this method, so each of them updates
        // Content-Length. Example: setBody("abc") sets it to 3.
        setIntHeader("Content-Length", body.length());
    }

    @Override
    public void readBody(InputStream is)
            throws IOException {
        super.readBody(is);
        setIntHeader("Content-Length", body.length());
    }

    @Override
    public void buildStartLine() {
        StringBuffer sb = new StringBuffer();
        sb.append(version);
        sb.append(' ');
        sb.append(statusCode);
        sb.append(' ');
        sb.append(reasonPhrase);
        startLine = sb.toString();
    }

    @Override
    public void parseStartLine()
            throws HttpException {
        String temp;
        // Requires feed to have moved past the start state before calling.
        if (state == STATE_START) {
            throw new HttpException("Invalid State");
        } else {
            temp = startLine.trim();
        }
        // Example: "HTTP/1.1 404 Not Found" gives version "HTTP/1.1", code 404 and reason "Not
        // Found". For "HTTP/1.0 200", no second space is found, so index becomes 3 and the reason
        // is "".
        int index = temp.indexOf(' ');
        if (index == -1) {
            throw new HttpException("Invalid Response Start Line");
        } else {
            version = temp.substring(0, index);
        }
        temp = temp.substring(index + 1).trim();
        index = temp.indexOf(' ');
        if (index == -1) {
            index = temp.length();
        }
        String codeStr = temp.substring(0, index);
        try {
            statusCode = Integer.valueOf(codeStr);
        } catch (NumberFormatException e) {
            // an unparsable status code is treated as 200
            statusCode = 200;
            // The warning goes to standard output, not to a logger.
            System.out.println("HttpInfResponse : Invalid Server Response Code : " + codeStr);
        }
        if (temp.length() < index + 1) {
            reasonPhrase = "";
        } else {
            reasonPhrase = temp.substring(index + 1).trim();
        }
    }

    public String getVersion() {
        return version;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setVersion(String newVersion) {
        version = newVersion;
    }

    public void setStatusCode(int newStatusCode) {
        statusCode = newStatusCode;

        String statusText = null;
        // Integer division rounds the code down to its class: 404 / 100 * 100 is 400, which
        // selects "Bad Request". Codes below 100 or at 600 and above fall to "Unknown error".
        switch (statusCode / 100 * 100) {
            case 100:
                statusText = "Continue";
                break;

            case 200:
                statusText = "OK";
                break;

            case 300:
                statusText = "Multiple Choices";
                break;

            case 400:
                statusText = "Bad Request";
                break;

            case 500:
                statusText = "Internal Server Error";
                break;

            default:
                statusText = "Unknown error";
                break;
        }
        // This overwrites any earlier reason phrase, so a custom one must be set after the status
        // code.
        setReasonPhrase(statusText);
    }

    public void setReasonPhrase(String newReasonPhrase) {
        reasonPhrase = newReasonPhrase;
    }
}
