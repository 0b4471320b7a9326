/*
 * A Socket that, when connected, actually dials an HTTP proxy named by system properties and sends
 * a CONNECT request for the requested endpoint, so the caller's byte streams then run through the
 * proxy tunnel. getInetAddress and getPort report the requested endpoint rather than the proxy.
 * sendConnectRequest adds a Basic Proxy-Authorization header when a proxy username property is
 * set, reads the reply, and on a 407 asking for Basic retries once with credentials. authScheme is
 * static, so a scheme learned by one instance applies to every later instance.
 */
package app.proxy2;

import app.logging.LogConfig;

import com.elviro.common.encrypt.Base64Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

import sun.net.www.protocol.http.HttpURLConnection;

public class TunnelSocket extends Socket {
  private static Logger log = LogConfig.getLogger(TunnelSocket.class);

  /**
   * Host and port are read once per instance from system properties, falling back to the defaults
   * here.
   */
  private String proxyHost = System.getProperty("birdProxyHost", "192.168.1.27");

  private int proxyPort = Integer.parseInt(System.getProperty("birdProxyPort", "80"));

  private int remotePort = 0;

  private InetAddress remoteAddress = null;

  private boolean tunneled = false;

  /** 0 = none, 1 = Basic, 2 = NTLM, anything else is unsupported */
  private static int authScheme = 0;

  private Socket tunnelSocket = null;

  public TunnelSocket() {

  }

  public TunnelSocket(String host, int port) throws IOException {

    super(host, port);

  }

  /**
   * Returns the endpoint passed to connect, not the proxy address; null before connect.
   */
  @Override
  public InetAddress getInetAddress() {
    return remoteAddress;
  }

  @Override
  public int getPort() {
    return remotePort;
  }

  @Override
  public void connect(SocketAddress endpoint, int timeout) throws IOException {

    // The endpoint must be an InetSocketAddress; any other SocketAddress fails this cast with
    // ClassCastException.
    remoteAddress = ((InetSocketAddress) endpoint).getAddress();

    remotePort = ((InetSocketAddress) endpoint).getPort();

    // The proxy connection always uses a fixed 10-second timeout, whatever timeout the caller
    // passed.
    super.connect(new InetSocketAddress(proxyHost, proxyPort), 10000);

    if (!this.tunneled) {

      // The target is sent as a numeric address string, so the CONNECT line names an IP rather
      // than a hostname.
      sendConnectRequest(this, ((InetSocketAddress) endpoint).getAddress()

      .getHostAddress(), ((InetSocketAddress) endpoint).getPort());

    }

  }

  @Override
  public void close() throws IOException {

    // Clearing the flag before closing means a later connect on a new socket sends CONNECT again.
    this.tunneled = false;

    super.close();

  }

  private void openTunnel(String username, String password, String servername)

  throws IOException {

    ProxyClient client = new ProxyClient();

    client.getHostConfiguration().setHost(remoteAddress.getHostAddress(),

    remotePort);

    client.getHostConfiguration().setProxy(proxyHost, proxyPort);

    /* configure proxy credentials */

    try {

      client.getState().setProxyCredentials(new AuthScope(AuthScope.ANY),

      new NTCredentials(username, password, InetAddress

      .getLocalHost().getHostName(), servername));

    } catch (UnknownHostException e) {

      log.error(e.getMessage(), e);

    }

    ProxyClient.ConnectResponse response = client.connect();

    this.tunnelSocket = response.getSocket();

    if (this.tunnelSocket == null) {

      final ConnectMethod connectMethod = response.getConnectMethod();

      throw new IOException("Socket not created: "

      + connectMethod.getStatusLine());

    }

  }

  @Override
  public OutputStream getOutputStream() throws IOException {

    // Scheme 2 routes I/O to tunnelSocket instead of the proxy connection, and yields null when
    // that socket was never set.
    if (TunnelSocket.authScheme == 2) {

      if (tunnelSocket != null) {

        return this.tunnelSocket.getOutputStream();

      } else {

        return null;

      }

    } else {

      return super.getOutputStream();

    }

  }

  @Override
  public InputStream getInputStream() throws IOException {

    if (TunnelSocket.authScheme == 2) {

      if (tunnelSocket != null) {

        return this.tunnelSocket.getInputStream();

      } else {

        return null;

      }

    } else {

      return super.getInputStream();

    }

  }

  private void sendConnectRequest(Socket tunnel, String host, int port)

  throws IOException {

    remoteAddress = InetAddress.getByName(host);

    remotePort = port;

    // With scheme 2 this may be null, but the method returns before writing in that case.
    OutputStream out = tunnel.getOutputStream();

    String uname = System.getProperty("birdProxyUserName", "");

    String pwd = System.getProperty("birdProxyPassword", "");

    String authorization = uname + ":" + pwd;

    // A non-empty username switches the shared static scheme to Basic for this and every later
    // request.
    if (uname != null && !uname.equals("")) {

      authScheme = 1;

    }
    String reqStr = "";

    if (authScheme == 1) {

      Base64Util bu = Base64Util.getDefaultInstance();

      // For example, "user:pw" encodes to "dXNlcjpwdw==".
      String encodedAuth = bu.encodeBytes(authorization.getBytes());

      // The leading CRLF ends the User-Agent line, so this becomes its own header line.
      reqStr = "\r\nProxy-Authorization: Basic " + encodedAuth;

    } else if (authScheme == 2) {

      return;

    } else if (authScheme != 0) {

      throw new IOException("Cann't support Digest authen.");

    }

    reqStr = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n"

    + "User-Agent: "

    + sun.net.www.protocol.http.HttpURLConnection.userAgent

    + reqStr

    + "\r\n\r\n";

    byte[] reqBuf;

    try {

      // Falls back to the platform default charset when this charset name is not supported.
      reqBuf = reqStr.getBytes("ASCII7");

    } catch (UnsupportedEncodingException e) {

      reqBuf = reqStr.getBytes();

    }

    /* write proxy request headers to socket */

    out.write(reqBuf);

    out.flush();

    /* read proxy response */

    reqStr = readResponse(tunnel.getInputStream());
    if (reqStr == null) {

      throw new IOException("Http tunnel return null.");

    }
    // Lowercasing makes the keyword checks below case-insensitive; the error messages show the
    // lowercased text.
    reqStr = reqStr.toLowerCase();

    if (reqStr.indexOf("200 connection established") != -1) {

      return;

    }

    // Only a "407" after the first character counts as an authentication challenge; anything else
    // fails here.
    if (reqStr.indexOf("407") <= 0) {

      throw new IOException("Unable to tunnel through "

      + proxyHost + ":" + proxyPort

      + ".  Proxy returns \"" + reqStr + "\"");

    }

    int sentScheme = authScheme;

    // Basic wins if both keywords appear; an unknown scheme sets 3, which makes every later call
    // throw before sending.
    if (reqStr.indexOf("basic") > 0) {

      authScheme = 1;

    } else if (reqStr.indexOf("ntlm") > 0) {

      authScheme = 2;

    } else {

      authScheme = 3;

    }

    // Retry only when Basic is requested and was not already sent. For example, with no username
    // the first request sends no header (sentScheme 0); a 407 naming Basic sets scheme 1, and the
    // recursive call adds the header. A second 407 then throws.
    if (authScheme != 1 || sentScheme == 1) {

      throw new IOException("Proxy authentication failed through "

      + proxyHost + ":" + proxyPort

      + ".  Proxy returns \"" + reqStr + "\"");

    }

    // The retry reuses the same open proxy connection.
    this.sendConnectRequest(tunnel, host, port);

  }

  /* read the headers supplied by the proxy, keeping only the first line */

  private String readHeaderBlock(InputStream in) throws IOException {

    byte[] buf = new byte[1024];

    int pos = 0;

    int linecount = 0;

    boolean gotFirstLine = false;

    while (linecount < 2) {

      int c = in.read();

      if (c < 0) {

        throw new IOException("Unexpected EOF from proxy");

      }

      if (c == '\n') {

        gotFirstLine = true;

        linecount++;

      } else if (c != '\r') {

        linecount = 0;

        if (!gotFirstLine && pos < buf.length) {

          buf[pos++] = (byte) c;

        }

      }

    }

    String hdrBlock = null;

    try {

      hdrBlock = new String(buf, 0, pos, "ASCII7");

    } catch (UnsupportedEncodingException e) {

      hdrBlock = new String(buf, 0, pos);

    }

    return hdrBlock;

  }

  /* read response from proxy tunnel negotiation */

  private String readResponse(InputStream in) throws IOException {

    byte[] buf = new byte[1024];

    int pos = 0;

    // A single read of up to 1024 bytes is taken as the whole reply, decoded with the default
    // charset; since pos is 0, the length is just c.
    int c = in.read(buf, pos, buf.length - pos);

    if (c < 0) {

      throw new IOException("Unexpected EOF from proxy");

    }

    String response = new String(buf, 0, pos + c);

    return response;

  }

}
