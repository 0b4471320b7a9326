/*
 * Keeps an ordered list of HTTP header fields that may repeat a name, and renders them as
 * wire-format lines. Names are trimmed on set, append and get, and matched case-sensitively;
 * appendHeader is the only place entries are created, and setHeader falls back to it when no entry
 * matches.
 */
package app.http;

import com.elviro.common.net.http.HttpHeaderInf;

import java.util.LinkedList;
import java.util.List;

/**
 * All fields are coded as "field-name: field-body"
 * 
 * However, a field body can be presented in multiple fields.
 * 
 */

public class HttpHeaders {

    /**
     * Declared as HttpHeaderInf, but every entry is added as an HttpHeader, which the raw casts in
     * the loops below depend on.
     */
    protected List<HttpHeaderInf> headers = new LinkedList<HttpHeaderInf>();

    public void clear() {
        headers.clear();
    }

    /**
     * Overwrites the value of every entry with that name, not only the first; the value is not
     * trimmed here, unlike in appendHeader.
     */
    public void setHeader(String name0, String value)

    {
        String name = name0.trim();
        // modifies every occurence, appends otherwise
        boolean found = false;
        for (HttpHeader header : (List<HttpHeader>) (List) headers) {
            if (header.getName().equals(name)) {
                header.setValue(value);
                found = true;
            }
        }
        if (!found)
            appendHeader(name, value);
    }

    public void appendHeader(String name0, String value0)

    {
        String name = name0.trim();
        String value = value0.trim();
        HttpHeader header = new HttpHeader(name, value);
        ((List) headers).add(header);
    }

    public String getHeader(String name0) {
        String name = name0.trim();

        for (HttpHeader header : (List<HttpHeader>) (List) headers) {
            if (header.getName().equals(name)) {
                return header.getValue();
            }
        }

        return null;
    }

    /**
     * Unlike the other lookups the name is not trimmed, and only the first matching entry is
     * removed.
     */
    public void removeHeader(String name)

    {
        HttpHeader found = null;

        for (HttpHeader h : (List<HttpHeader>) (List) headers) {
            if (h.getName().equals(name)) {
                found = h;
                break;
            }
        }

        headers.remove(found);
    }

    public int headerCount() {
        return headers.size();

    }

    /**
     * Each field ends with CRLF; the blank line that closes a header block is not added.
     */
    public StringBuffer formatHeaders() {
        StringBuffer result = new StringBuffer();
        for (HttpHeader header : (List<HttpHeader>) (List) headers) {
            result.append(header.getName()).append(": ").append(header.getValue())
            .append("\r\n");
        }
        return result;
    }

}
