package app.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes into a caller-owned array from offset and never grows it. The array is kept by reference,
 * so the caller sees each byte as it is written.
 */
public  class FixedByteArrayOutputStream extends OutputStream {
	/**
     * The buffer where data is stored.
     */
    protected byte buf[];

    /**
     * The number of valid bytes in the buffer.
     */
    protected int count;
    
    /**
     * Position in the buffer where written data starts.
     */
    protected int offset;
    
    /**
     * Creates a byte array output stream that writes into the given
     * fixed buffer, starting at the given offset.
     */
    public FixedByteArrayOutputStream(byte[] buf, int offset) {
    	this.buf = buf;
    	this.offset = offset;
    }
    
    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param   b   the byte to be written.
     */
    public synchronized void write(int b) {
    	int newcount = count + 1;
        // The room is buf.length minus offset. A 10-byte array at offset 4 holds 6 bytes, and the
        // seventh write throws.
        if (newcount > (buf.length - offset)) {
        	throw new IndexOutOfBoundsException();
        }
        // count is relative to offset, so the nth byte lands at offset + n.
        buf[(offset + count)] = (byte)b;
        count = newcount;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param   b      the data.
     * @param   off    the start offset in the data.
     * @param   len    the number of bytes to write.
     */
    public synchronized void write(byte b[], int off, int len) {
        // The check for off + len below zero catches int overflow of the sum.
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        int newcount = count + len;
        // A write that does not fit throws before copying, so nothing is partly written.
        if (newcount > (buf.length - offset)) {
        	throw new IndexOutOfBoundsException();
        }
        System.arraycopy(b, off, buf, (offset + count), len);
        count = newcount;
    }

    /**
     * Writes the complete contents of this byte array output stream to
     * the specified output stream argument, as if by calling the output
     * stream's write method using <code>out.write(buf, offset, count)</code>.
     *
     * @param      out   the output stream to which to write the data.
     * @exception  IOException  if an I/O error occurs.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        out.write(buf, offset, count);
    }

    /**
     * Resets the <code>count</code> field of this byte array output
     * stream to zero, so that all currently accumulated output in the
     * ouput stream is discarded. The output stream can be used again,
     * reusing the already allocated buffer space.
     */
    public synchronized void reset() {
        // Only count is cleared. Old bytes stay in the array until later writes overwrite them.
        count = 0;
    }

    /**
     * Returns the number of bytes written.
     *
     * @return  the value of the <code>count</code> field, which is the number
     *          of valid bytes in this output stream.
     */
    public int size() {
        return count;
    }
    
    /**
     * Returns the same value as size().
     */
    public int getCount() {
    	return count;
    }

    /**
     * Converts the buffer's contents into a string decoding bytes using the
     * platform's default character set. The length of the new <tt>String</tt>
     * is a function of the character set, and hence may not be equal to the 
     * size of the buffer.
     *
     * <p> This method always replaces malformed-input and unmappable-character
     * sequences with the default replacement string for the platform's
     * default character set. The {@linkplain java.nio.charset.CharsetDecoder}
     * class should be used when more control over the decoding process is 
     * required.
     *
     * @return String decoded from the buffer's contents.
     */
    public String toString() {
        return new String(buf, offset, count);
    }

    /**
     * Decodes the written bytes with the named charset. An unknown name throws
     * UnsupportedEncodingException.
     */
    public String toCharsetString(String charset) throws UnsupportedEncodingException {
    	return new String(buf, offset, count, charset);
    }

    /**
     * Closing this stream has no effect. The methods in
     * this class can be called after the stream has been closed without
     * generating an <tt>IOException</tt>.
     *
     */
    public void close() throws IOException {
    }

}
