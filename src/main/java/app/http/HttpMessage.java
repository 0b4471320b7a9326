/*
 * Holds one HTTP message as a start line, a header collection and a body, and parses incoming
 * bytes with a small state machine. feed writes bytes into an input buffer and readLine splits off
 * terminated lines. The first line becomes the start line, later lines become headers, and a blank
 * line switches to body mode, where further fed bytes go straight into the body. Subclasses fill
 * in parseStartLine and buildStartLine, and toHttpString and toBytes rebuild the wire form from
 * those fields.
 */
package app.http;

import app.util.IntParser;
import common.ByteBuffer2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * HttpMessage is a base class for HTTP request and responses. It provides
 * basic functionality to set the HTTP version and read/write the HTTP request
 * or response body.
 */
public class HttpMessage {

    /**
     * Static, so setHttpVersion changes the version for every message, not just one instance.
     */
    public static String httpVersion = "HTTP/1.0";
    static final String CRLF = "\r\n";
    protected String startLine; // first line in HTTP request/response
    protected HttpHeaders headers; // all HTTP headers
    protected ByteBuffer2 body = null; // HTTP message body

    private ByteBuffer2 inputBuffer = null;
    private int parsePosition = 0;
    // FSM states
    protected int state = STATE_START;
    public static final int STATE_START = 0; // expecting start line
    public static final int STATE_HEADERS = 1;    // expecting headers or end
    public static final int STATE_BODY = 2; // expecting body data
    public static final int STATE_DONE = 3; // finished

    public boolean isStartState() {
        return (state == STATE_START);
    }

    public boolean isHeaderState() {
        return (state == STATE_HEADERS);
    }

    public boolean isBodyState() {
        return (state == STATE_BODY);
    }

    public boolean isDoneState() {
        return (state == STATE_DONE);
    }

    public void finish() {
        state = STATE_DONE;
    }

    public HttpMessage() {
        reset();
    }

    public static void setHttpVersion(String newVersion) {
        httpVersion = "HTTP/" + newVersion;
    }

    public static boolean isHttp11() {
        // Index 0 is excluded, but the usual value "HTTP/1.1" has "1.1" at index 5, so it reports
        // true.
        if (httpVersion.indexOf("1.1") > 0) {
            return true;
        }
        return false;
    }

    public void parseStartLine()
            throws HttpException {
    }

    public void buildStartLine() {
    }

    /**
     * Scans from parsePosition for a CRLF, LFCR, lone CR or lone LF, returns the trimmed text
     * before it and moves parsePosition past the terminator. It returns null when no terminator is
     * found yet. Example: "Host: a\r\n" (9 bytes) matches CR LF at index 7, returns "Host: a" and
     * sets parsePosition to 9.
     */
    private String readLine() {
        if (inputBuffer.length() <= 0) {
            return null;
        }
        byte[] buf = inputBuffer.getArray();
        int len = inputBuffer.length();
        // Stops one byte short of the end so buf[ai + 1] stays in range, which means a terminator
        // in the final byte is only seen once more data follows it.
        for (int ai = parsePosition; ai < (len - 1); ai++) {
            int crLen = 0;
            if ((buf[ai] == 13 && buf[ai + 1] == 10)
                    || (buf[ai] == 10 && buf[ai + 1] == 13)) {
                crLen = 2;
            } else if (buf[ai] == 13 || buf[ai] == 10) {
                crLen = 1;
            }
            if (crLen != 0) {
                String ret = inputBuffer.readString(parsePosition, ai - parsePosition);
                if (ret == null) {
                    ret = "";
                }
                parsePosition = ai + crLen;
                return ret.trim();
            }
        }
        return null;
    }

    public void feed(byte[] buf, int len)
            throws HttpException {
        // In the start state the input buffer, parse position and headers are all replaced, so
        // nothing from an earlier message is carried over.
        if (inputBuffer == null || state == STATE_START) {
            inputBuffer = new ByteBuffer2();
            parsePosition = 0;
            headers.clear();
        }

        if (len > 0) {
            inputBuffer.write(buf, 0, len);
        }
        // Once headers are complete, fed bytes are appended to the body as-is, with no line
        // parsing.
        if (state == STATE_BODY) {
            appendBody(buf, 0, len);
            return;
        }
        String line = "";
        String lastHeader = "";
        while ((line = readLine()) != null) {
            switch (state) {
                case STATE_START:
                    startLine = line;
                    // The state moves to headers before parseStartLine runs, because
                    // HttpResponse.parseStartLine throws while the state is still the start state.
                    state = STATE_HEADERS;
                    parseStartLine();
                    break;

                case STATE_HEADERS:
                    String headerLine = line;
                    // A blank line ends the headers, and any bytes already buffered after it
                    // become the first body bytes. parsePosition then jumps to the end so they are
                    // not read again as lines.
                    if (headerLine.length() == 0) {
                        state = STATE_BODY;
                        appendBody(inputBuffer.getArray(), parsePosition,
                                inputBuffer.length() - parsePosition);
                        parsePosition = inputBuffer.length();
                        return;
                    }
                    String headerName = lastHeader;
                    String headerValue = "";
                    if (headerLine.charAt(0) == ' ' || headerLine.charAt(0) == '\t') {
                        headerValue = headerLine;
                    } else {
                        // Splits at the first colon, and the value keeps its leading space: "Host:
                        // a" gives the name "Host" and the value " a".
                        int pos = headerLine.indexOf(':');
                        if (pos == -1) {
                            throw new HttpException("Invalid Header record");
                        } else {
                            headerName = headerLine.substring(0, pos);
                            headerValue = headerLine.substring(pos + 1);
                            lastHeader = headerName;
                        }
                    }
                    // A line such as ": x" yields an empty name and is rejected.
                    if (headerName.length() == 0) {
                        throw new HttpException("Invalid Header Name");
                    } else {
                        addHeader(headerName, headerValue);
                    }
                    break;

                // Body state returns early above, so reaching these cases means lines were fed
                // after the message was finished or the state was set by hand.
                case STATE_BODY:
                    throw new HttpException("Invalid state");

                case STATE_DONE:
                    throw new HttpException("Invalid state");

                default:
                    throw new HttpException("Invalid state");
            }
        }
    }

    public void appendBody(byte[] buf, int offset, int length) {
        if (body == null) {
            body = new ByteBuffer2();
        }
        body.write(buf, offset, length);
    }

    /**
     * Emits one header line per comma-separated piece. For example, "Accept" with "a,b" gives
     * "Accept: a\r\nAccept: b\r\n", because the first pass cuts at index 1 and the second finds no
     * comma and takes the rest. An empty value yields "".
     */
    private String formatHeaderLines(String name, String value) {
        String header = name + ": ";
        String s = "";
        int next = 0;
        int lastcut = 0;
        int count = 0;
        for (lastcut = 0; lastcut < value.length(); lastcut = next + 1) {
            next = value.indexOf(",", lastcut);
            if (next == -1) {
                s = s + header + value.substring(lastcut) + CRLF;
                break;
            }
            s = s + header + value.substring(lastcut, next) + CRLF;
        }
        return s;
    }

    public String toHttpString() {
        // Rebuilds the start line first, so subclass fields changed since parsing are reflected in
        // the output.
        buildStartLine();
        if (IntParser.javaMajorVersion() >= 4) {
            StringBuffer headerf = headers.formatHeaders();
            StringBuffer buf = new StringBuffer();
            buf.append(startLine).append(CRLF).append(headerf).append(CRLF);
            return buf.toString();
        } else {
            Object obj = headers.formatHeaders();
            StringBuffer buf = new StringBuffer();
            buf.append(startLine).append(CRLF).append(obj.toString()).append(CRLF);
            return buf.toString();
        }
    }

    public void removeHeader(String name) {
        headers.removeHeader(name);
    }

    public String getHeader(String name) {
        return headers.getHeader(name);
    }

    public void setHeader(String name, String newValue) {
        headers.setHeader(name, newValue);
    }

    public void addHeader(String name, String newValue) {
        headers.appendHeader(name, newValue);
    }

    public int getIntHeader(String name) {
        // A missing header reads as 0, while a non-numeric value throws NumberFormatException.
        if (getHeader(name) == null) {
            return 0;
        }
        return Integer.valueOf(getHeader(name));
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public byte[] getBody() {
        return body.getBytes();
    }

    public byte[] getRawBody() {
        return body.getArray();
    }

    public int getBodyLength() {
        return body.length();
    }

    public void resetBody() {
        if (body == null) {
            body = new ByteBuffer2();
        }
        body.clear();
    }

    public void setBody(String data) {
        if (data == null) {
            return;
        }
        // Encodes with the platform default charset.
        byte[] bytes = data.getBytes();
        setBody(bytes, 0, bytes.length);
    }

    public void setBody(byte[] buf) {
        if (buf == null) {
            return;
        }
        setBody(buf, 0, buf.length);
    }

    public void setBody(byte[] buf, int length) {
        if (buf == null) {
            return;
        }
        setBody(buf, 0, length);
    }

    /**
     * Replaces the whole body with the given range. A null buffer leaves the existing body
     * unchanged.
     */
    public void setBody(byte[] buf, int offset, int length) {
        if (body == null) {
            body = new ByteBuffer2();
        }
        if (buf == null) {
            return;
        }
        body.clear();
        body.set(buf, offset, length);
    }

    /**
     * Replaces the body with everything read until end of stream, in 2048-byte chunks, yielding
     * the thread between reads.
     */
    public void readBody(InputStream is) throws IOException {
        if (body == null) {
            body = new ByteBuffer2();
        }
        if (is == null) {
            return;
        }
        body.clear();
        byte[] buf = new byte[2048];
        int size = 0;
        int allSize = 0;
        while ((size = is.read(buf, 0, buf.length)) != -1) {
            if (size > 0) {
                body.write(buf, 0, size);
            }
            Thread.yield();
        }
    }

    /**
     * Returns to the start state with an empty start line, headers and buffers. parsePosition is
     * reset by feed when it next runs in the start state.
     */
    public void reset() {
        startLine = "";
        headers = new HttpHeaders();
        state = STATE_START;
        body = new ByteBuffer2();
        inputBuffer = new ByteBuffer2();
    }

    public void onStart() {

    }

    public void setState(int i) {
        state = i;
    }

    public int getState() {
        return state;
    }

    /**
     * Appends the header text, ending in its blank line, followed by the raw body bytes.
     */
    public byte[] toBytes() {
        ByteBuffer2 buf = new ByteBuffer2();
        buf.append(toHttpString());
        buf.write(body.getArray());
        return buf.getArray();
    }

    public int writeTo(OutputStream os)
            throws IOException {
        byte[] raw = toBytes();
        os.write(raw);
        return raw.length;
    }

    /**
     * Reports true when Content-Length is absent or equals the body length. A non-numeric value
     * throws NumberFormatException.
     */
    public boolean isContentLengthValid(Logger log) {
        String clen = getHeader("Content-Length");
        if (clen != null) {
            int clenVal = Integer.parseInt(clen);
            if (getBodyLength() != clenVal) {
                return false;
            }
        }
        return true;
    }
}
