/*
 * Declares what a proxy connection exposes: its remote and local endpoints, name, mode, proxy type
 * and timeout, and its read, write and header buffers with their lengths and offsets. It also
 * covers byte counters, user credentials, an HTTP body, a status and a chunked flag, along with
 * operations to write, skip, read ahead and close. Holds no state and no behaviour of its own.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;

public interface ProxyConnection2 {
  
  public abstract void close(); 
  
  public abstract InetAddress getRemoteAddress();
  
  public abstract byte[] getReadBuffer();
  
  public abstract int getBufferLength();
  
  public abstract int getPort();
  public abstract String getHost();
  
  public abstract int getLocalPort();
  
  public abstract String getProxyType();
  
  public abstract String getName();
  
  public abstract int getTimeout();
  
  public abstract String getMode();
  
  public abstract InetAddress getLocalAddress();
  
  public abstract byte[] getWriteBuffer();
  
  public abstract int getWriteOffset();
  
  public abstract int getBytesRead();
  
  public abstract String getUser();
  
  public abstract int getBytesWritten();
  
  public abstract String getPassword();
  
  public abstract byte[] getHeaderBuffer();
  
  public abstract int getHeaderLength();
  
  public abstract byte[] getBody();
  
  public abstract int getStatus();
  
  
  public abstract void setStatus(int status);
  
  public abstract void setTimeout(int timeout);
  
  public abstract boolean isHeaderSent();
  
  public abstract boolean isClosed();
  
  public abstract boolean isChunked();
  
  public abstract boolean isReadable();
  
  /**
   * Both write methods take a buffer and a byte count and return a boolean. Either may throw
   * IOException.
   */
  public abstract boolean tryWrite(byte[] data, int length) throws IOException;
  
  public abstract boolean write(byte[] data, int length) throws IOException;
  
  public abstract void setHeaderBuffer(byte[] buffer);
  
  /**
   * skip and readAhead each take a count, but nothing in the interface says how an implementation
   * must treat it.
   */
  public abstract void skip(int count);
  public abstract void setName(String name);
 
  public abstract void setBody(byte[] body);
  
  public abstract void setLength(int length);
  
  public abstract void setChunked(boolean chunked);
  
  public abstract void writeAll(byte[] data);
  
  public abstract void readAhead(int count);
  
  public abstract void setWriteBuffer(byte[] buffer);
  
  public abstract void setWriteOffset(int offset);
  
}
