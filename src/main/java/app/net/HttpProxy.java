/*
 * Relays HTTP traffic between a client and either the target server or a cascaded upstream proxy,
 * parsing each direction as an HTTP message. Client bytes enter through handleRequest. It feeds
 * them into a shared HttpRequest, checks the blacklist and Basic authorization, and opens a tunnel
 * for CONNECT; other requests get their headers rewritten, an upstream connection and are then
 * sent on. Server bytes enter through flushBuffer, which feeds a shared HttpResponse and passes it
 * to the client. Once sslEstablished is set, both directions copy raw bytes without parsing.
 * Upstream choice goes through resolveUpstream and selectProxy over the two ProxyPool fields.
 */
package app.net;

import net.HostEntry;
import app.pool.ProxyPool;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;

import app.http.HttpMessage;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.HttpException;

import app.net3.TunnelException;
import app.net3.NamedEntryList;

import app.config.DnsSettings;
import app.logging.LogConfig;
import app.logging.DumpUtil;
import app.server.ConfigException;

import com.elviro.common.encrypt.Base64Util;

public class HttpProxy extends AbstractProxy {
  public static final String VENDOR_NAME = "Example Vendor";

  protected static String PAIR_ROW_BEGIN = "<%PAIR_SERVER_ROW_BEG%>";
  protected static String PAIR_ROW_END = "<%PAIR_SERVER_ROW_END%>";
  /**
   * Selection methods for setPairMode and setRemapMode. selectProxy compares its method only
   * against MODE_BALANCED, so any other value keeps the pool's current order.
   */
  public static final int MODE_DIRECT = 0;
  public static final int MODE_BALANCED = 1;

  public static final int MODE_SEQUENTIAL = 1;

  protected static String REMAP_ROW_BEGIN = "<%REMAP_ROW_BEG%>";
  protected static String REMAP_ROW_END = "<%REMAP_ROW_END%>";

  /**
   * Written raw to the client with no headers or body. The trailing empty line ends the message
   * right after the status line.
   */
  protected static final String CANT_CONNECT_RESPONSE = HttpMessage.httpVersion + " 403 Can't connect\r\n\r\n";
  protected static final String CONNECTION_ESTABLISHED = HttpMessage.httpVersion + " 200 Connection established\r\n"
      + "\r\n";
  protected static final String CONNECTION_REJECTED = HttpMessage.httpVersion + " 403 Connection Rejected\r\n" + "\r\n";
  /**
   * Static, so one text is shared by every instance. It stays null until loadConfig builds it from
   * productName.
   */
  protected static String AUTH_REQUIRED_RESPONSE;

  protected boolean allowSsl;
  protected boolean cascadeSsl;
  protected String serverName;
  protected boolean keepAlive;
  /**
   * When true and cascading is on, resolveUpstream takes a load-balanced entry instead of asking
   * nextProxy.
   */
  protected boolean sslTunnel;
  protected ProxyPool loadBalanceList;
  /**
   * pairMode selects from loadBalanceList and remapMode from pairServers. The setters only accept
   * 0 or 1.
   */
  protected int pairMode;
  protected int remapMode;
  protected ProxyPool pairServers;
  /**
   * Both parsers are kept between calls so that a message split over several buffers is assembled
   * across calls. A state reset to 0 starts the next message.
   */
  protected HttpRequest request;
  protected HttpResponse response;
  protected NamedEntryList responseHandler;
  /**
   * Set once a CONNECT tunnel is opened. From then on handleRequest and flushBuffer relay bytes
   * unparsed.
   */
  protected boolean sslEstablished;
  protected boolean cascadeFlag;

  public HttpProxy() {
    sslTunnel = false;
    cascadeSsl = true;
    allowSsl = true;
    remapMode = 0;
    pairMode = 0;
    sslEstablished = false;
    request = null;
    response = null;

    serverName = "Aproxy http proxy";
    pairServers = null;
    loadBalanceList = null;
    responseHandler = null;

    keepAlive = true;
    cascadeFlag = false;
    pairServers = new ProxyPool();
    pairServers.setName("PairServers");
    responseHandler = new NamedEntryList();
    responseHandler.clear();

    loadBalanceList = new ProxyPool();
    loadBalanceList.setName("LoadBalanceList");
  }

  /**
   * Only 520, 530, 531 and 542 get a reason phrase here. Any other code sets just the status and
   * leaves the phrase the response already had.
   */
  public static void applyErrorStatus(int status, HttpResponse response) {
    String reason = null;
    switch (status) {
    case 520: {
      reason = "Unable to Connect to Remote Host  ";
      break;
    }
    case 530: {
      reason = "This Host is Forbidden  ";
      break;
    }
    case 531: {
      reason = "Access denied   ";
      break;
    }
    case 542: {
      reason = "Non-Proxy Request  ";
      break;
    }
    }
    response.setStatusCode(status);
    if (reason != null) {
      response.setReasonPhrase(reason);
    }
  }

  private void reset() {
  }

  public boolean shouldSkipForward() {
    return false;
  }

  protected boolean shouldSkipConnect() {
    return false;
  }

  @Override
  public void close() {
    if (!isSocketOpen()) {
      return;
    }
    super.close();
  }

  public HttpResponse createErrorResponse(int errorCode) {
    return buildErrorPage(errorCode, null);
  }

  /**
   * Example: buildErrorPage(530, "a<b") gives status 530, "This Host is Forbidden" as both title
   * and message, and the host shown as a&lt;b in bold. Content-Length is set after setBody so it
   * matches the body. Connection: close and the no-cache headers ask the client not to reuse the
   * connection or cache the page.
   */
  public HttpResponse buildErrorPage(int errorCode, String host) {
    String strHost = host;
    // escapeHtml needs a non-null string, so a missing host becomes empty text.
    if (strHost == null) {
      strHost = "";
    }
    HttpResponse response = new HttpResponse();
    applyErrorStatus(errorCode, response);
    response.setVersion(HttpMessage.httpVersion);
    String body;
    body = "<HTML><HEAD><TITLE>"
        + response.getReasonPhrase()
        + "</TITLE></HEAD>"
        + "<BODY>"
        + "<p>"
        + "HTTP Proxy Server Message:"
        + "<br><br>"
        + "<p><font >"
        + response.getReasonPhrase()
        + "</font><font ><b> "
        + escapeHtml(strHost)
        + "</b></font></p>"
        + "</BODY>" + "</HTML>";
    response.setBody(body);
    response.setHeader("Content-Type", "text/html");
    response.setIntHeader("Content-Length", response.getBodyLength());
    response.setHeader("Server", serverName);
    response.setHeader("Date", new Date().toString());
    response.setHeader("Last-Modified", new Date().toString());
    response.setHeader("ExpireDate", new Date().toString());
    response.setHeader("Connection", "close");
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    return response;
  }

  /**
   * Text must not be null. For example, "a<b" becomes "a&lt;b".
   */
  private static String escapeHtml(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '"':
        sb.append("&quot;");
        break;
      case '\'':
        sb.append("&#39;");
        break;
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public boolean isKeepAlive() {
    return keepAlive;
  }

  public boolean isSslTunnel() {
    return sslTunnel;
  }

  /**
   * A failed send is only logged at debug level; the connection is closed either way.
   */
  public void sendErrorAndClose(int errorCode, String host) {
    try {
      sendToClient(buildErrorPage(errorCode, host).toBytes());
    } catch (IOException e) {
      logger.debug(getName() + ": " + e);
    }
    close();
    return;
  }

  protected boolean checkAuth(HttpRequest request) throws IOException {
    return false;
  }

  /**
   * Starts from the request's own host and port. With cascading on, tunnel mode replaces the whole
   * entry with a load-balanced pick, which is null when that pool is empty. Plain mode copies host
   * and port from nextProxy and throws when none is available.
   */
  public HostEntry resolveUpstream() throws Exception {
    HostEntry entry = new HostEntry(request.getHost(), request.getPort());
    if (isCascadeEnabled()) {
      if (this.isSslTunnel()) {
        entry = this.selectLoadBalanced();
      } else {
        HostEntry proxyEntry = this.nextProxy();
        if (proxyEntry == null) {
          throw new Exception("No proxy is avaliable !");
        } else {
          entry.setHost(proxyEntry.getHost());
          entry.setPort(proxyEntry.getPort());
        }
      }
    }
    return entry;
  }

  public int getPairMode() {
    return pairMode;
  }

  public int getRemapMode() {
    return remapMode;
  }

  public HttpRequest getRequest() {
    return request;
  }

  public HttpResponse getResponse() {
    return response;
  }

  public boolean isAllowSsl() {
    return allowSsl;
  }

  public boolean isCascadeSsl() {
    return cascadeSsl;
  }

  public boolean isSslEstablished() {
    return sslEstablished;
  }

  /**
   * Returns false on every failure, and handleRequest then closes the connection. With allowSsl
   * off the client gets 403 Connection Rejected.
   */
  private boolean handleSslConnect() {
    String actualHost;
    if (!isAllowSsl()) {
      try {
        sendText(CONNECTION_REJECTED);
        return false;
      } catch (IOException e) {
        logger.error(getName() + ": rejecting SSL tunnel error", e);
        return false;
      }
    }
    actualHost = request.getHost();
    int actualPort = request.getPort();
    boolean throughProxy = isCascadeEnabled() && this.isCascadeSsl();
    try {
      if (throughProxy) {
        HostEntry entry = this.resolveUpstream();
        actualHost = entry.getHost();
        actualPort = entry.getPort();
      }
      // When cascading is on but SSL is not cascaded, this still goes through
      // connectWithProxyFallback, using the original host and port.
      if (isCascadeEnabled()) {
        connectWithProxyFallback(actualHost, actualPort);
      } else {
        connectTo(actualHost, actualPort);
      }
      // Set before the CONNECT line or the 200 reply is sent. Bytes arriving after that in either
      // direction, including an upstream proxy's answer to the CONNECT line, are relayed raw.
      sslEstablished = true;
      // Through a cascaded proxy, the upstream is sent its own CONNECT for the original host and
      // port, and its reply reaches the client. Otherwise this proxy answers 200 itself.
      if (throughProxy) {
        String connectRequest = "CONNECT " + request.getHost() + ':' + request.getPort() + " " + HttpMessage.httpVersion
            + "\r\n" + "\r\n";
        sendData(connectRequest.getBytes());
      } else {
        sendText(CONNECTION_ESTABLISHED);
      }
    } catch (UnknownHostException e) {
      return false;
    } catch (IOException e) {
      if (e instanceof ConnectException) {
        return false;
      }
      logger.error(getName() + ": SSL failed. Host and port " + actualHost + ":" + actualPort, e);
      try {
        sendText(CANT_CONNECT_RESPONSE);
      } catch (IOException e1) {
        // ignored
      }
      return false;
    } catch (Exception e) {
      logger.error(getName() + ": ", e);
      return false;
    }
    this.proxyType = "HTTP PROXY(with SSL)";
    if (this.isUseSocksProxy()) {
      this.proxyType = "HTTP PROXY(over SOCKS with SSL) ";
      if (this.isCascadeEnabled()) {
        this.proxyType = "HTTP PROXY(cascaded proxy over SOCKS with SSL) ";
      }
    }
    // Records the address and port of the socket just connected.
    this.remoteAddress = this.socket.getInetAddress();
    this.socketPort = this.socket.getPort();
    if (logger.isDebugEnabled()) {
      logger.debug(getName() + ": SSL successed");
    }
    return true;
  }

  /**
   * Expects a header of the form "Basic <base64 of user:password>". The scheme test is a
   * case-insensitive substring match. A missing header sends the 407 challenge. A value without a
   * second space-separated field, or decoded text without a colon, closes the connection. The
   * decoded text is split on every colon, so "u:p:q" passes only "p" as the password. Without a
   * security handler the request is refused after a warning.
   */
  private boolean authorize(HttpRequest request) {
    String auth = request.getHeader("Proxy-Authorization");
    if (auth == null) {
      try {
        sendText(AUTH_REQUIRED_RESPONSE);
      } catch (IOException e) {
      }
      return false;
    }
    String[] strTmp = auth.split(" ");
    if (strTmp.length < 2) {
      close();
      return false;
    }
    if (strTmp[0].toLowerCase().indexOf("basic") >= 0) {
      try {
        String plain = Base64Util.getDefaultInstance().decodeString(strTmp[1]);
        String[] fields = plain.split(":");
        if (fields == null || fields.length < 2) {
          close();
          return false;
        }
        if (getSecurityHandler() != null) {
          DnsSettings settings = new DnsSettings();
          settings.setUsername(fields[0]);
          settings.setPassword(fields[1]);
          if (getSecurityHandler().isValid(settings)) {
            return true;
          }
          sendText(AUTH_REQUIRED_RESPONSE);
          return false;
        }
        logger.warn("No auth instance configured.");
        return false;
      } catch (IOException e) {
        logger.error(e, e);
        return false;
      }
    }
    logger.warn("Can't support the auth mothod:" + strTmp[0]);
    return false;
  }

  /**
   * Processes the client bytes in inputBuffer[0..inputLength). Every exit leaves inputLength at 0,
   * since the finally block clears it.
   */
  @Override
  public void handleRequest() throws TunnelException {
    // Empty input returns before super.handleRequest runs.
    if (inputLength <= 0) {
      return;
    }
    super.handleRequest();
    String strBuffer;
    try {
      if (sslEstablished) {
        write(inputBuffer, inputLength);
        if (LogConfig.isDebugMode()) {
          if (logger.isDebugEnabled()) {
            logger.debug("Work as ssl ,and send client inf to server");
            logger.debug(DumpUtil.dumpBytes(inputBuffer, inputLength));
          }
        }
        inputLength = 0;
        return;
      }
      if (request == null) {
        request = new HttpRequest();
      }
      // A state above 1 means the headers were already handled, so these bytes are body and are
      // passed straight to the server. The exception is data starting with GET, which resets the
      // parser and is parsed as a new request. When the body reaches its Content-Length, the state
      // returns to 0.
      if (request.getState() >= 2) {
        strBuffer = new String(inputBuffer, 0, inputLength);
        if (!strBuffer.startsWith("GET")) {
          sendData(inputBuffer, 0, inputLength);
          request.appendBody(inputBuffer, 0, inputLength);
          inputLength = 0;
          if (request.isContentLengthValid(logger)) {
            request.setState(0);
          }
          return;
        }
        System.out.println("*******************");
        System.out.println(strBuffer);
        request.setState(0);

        System.out.println("------------------");
      }
      request.feed(inputBuffer, inputLength);
      inputLength = 0;
      // States 0 and 1 mean the header is still incomplete, so the method waits for more bytes.
      if (request.getState() <= 1) {
        return;
      }
      if (isBlacklistedHost(request.getHost())) {
        sendErrorAndClose(530, request.getHost());
        return;
      }
      // Checked after the blacklist, so a blocked host gets the 530 page without any credential
      // check.
      if (this.needAuth) {
        boolean auth = authorize(request);
        if (!auth) {
          close();
          return;
        }
      }
      String method = request.getMethod().toUpperCase();
      if (method.equals("CONNECT")) {
        boolean ok = handleSslConnect();
        if (!ok) {
          close();
        }
        return;
      }
      // A request with no port uses remotePort, which loadConfig sets to 80.
      if (request.getPort() <= 0) {
        request.setPort(this.remotePort);
      }
      // "Proxy-Connection: Keep-Alive" is turned into a normal Connection header for the server.
      // Any other value asks the server to close.
      String proxyConnection = request.getHeader("Proxy-Connection");
      if (proxyConnection != null && proxyConnection.equalsIgnoreCase("Keep-Alive")) {
        request.setHeader("Connection", "keep-alive");
        request.removeHeader("Proxy-Connection");
      } else {
        request.setHeader("Connection", "close");
      }
      // disableCompression defaults to true. Accept-Encoding is then dropped and Connection is
      // forced to close, whatever was chosen above.
      if (this.getBooleanConfig("disableCompression", true)) {
        request.removeHeader("Accept-Encoding");
        request.setHeader("Connection", "close");
      }
      request.setVersion(HttpMessage.httpVersion);
      request.setHeader("Pragma", "no-cache");
      request.removeHeader("If-Modified-Since");
      String connectHost = request.getHost();
      int connectPort = request.getPort();
      if (this.isCascadeEnabled()) {
        HostEntry entry = this.resolveUpstream();
        // The null check covers tunnel mode with an empty load-balance pool; the request's own
        // host is then kept.
        if (entry != null) {
          connectHost = entry.getHost();
          connectPort = entry.getPort();
          if (logger.isDebugEnabled()) {
            logger.debug(getName() + ": Conneting cascaded proxy:" + connectHost + "/" + connectPort);
          }
        }
        if (isUseSocksProxy()) {
          this.proxyType = "HTTP PROXY(cascaded proxy over SOCKS)";
        }
        this.proxyType = "HTTP PROXY(cascaded proxy)";
      } else {
        this.proxyType = "HTTP PROXY";
      }
      if (this.shouldSkipForward()) {
        return;
      }
      if (!this.shouldSkipConnect()) {
        try {
          if (!this.isCascadeEnabled()) {
            // Without cascading, and with reuseServerConnection (default true) under HTTP/1.1, an
            // existing connection to the same host and port is reused. Otherwise a new connection
            // is opened.
            if (this.getBooleanConfig("reuseServerConnection", true) && HttpMessage.isHttp11()) {
              if (!this.isConnected(connectHost, connectPort)) {
                connectTo(connectHost, connectPort);
              }
            } else {
              connectTo(connectHost, connectPort);
            }
          } else {
            connectWithProxyFallback(connectHost, connectPort);
          }
          if (logger.isDebugEnabled()) {
            logger.debug(getName() + ": Conneted host:" + this.remoteAddress + "/" + this.socketPort);
          }
        } catch (IOException e) {
          if (logger.isDebugEnabled()) {
            logger.debug(getName() + ": ", e);
          }
          sendErrorAndClose(520, connectHost);
          throw new TunnelException(e.toString() + " host/port:" + connectHost + "/" + connectPort);
        }
      }
      // If the body was already complete per Content-Length, the state drops back to 0 for the
      // next request.
      request.setState(this.requestState);
      this.forwardResponse(request);
      inputLength = 0;
      if (request.isContentLengthValid(logger)) {
        request.setState(0);
      }
    } catch (ConnectException e) {
      if (logger.isDebugEnabled())
        logger.debug(getName() + ": ", e);
      close();
      return;
    } catch (Exception e) {
      // Connect and socket errors are recognised by their text and closed quietly; anything else
      // is logged at warn before closing.
      if (e.toString().indexOf("java.net.ConnectException") < 0
          && e.toString().indexOf("java.net.SocketException") < 0) {
        logger.warn(getName() + ": " + e, e);
        if (logger.isDebugEnabled()) {
          logger.debug(getName() + ": ", e);
        }
      }
      close();
      return;
    } finally {
      inputLength = 0;
    }
  }

  @Override
  public void loadConfig() throws ConfigException {
    super.loadConfig();
    this.remotePort = 80;
    if (this.configName == null) {
      this.configName = "http_proxy";
    }
    setAllowSsl(this.getBooleanConfig("allowSSL", isAllowSsl()));
    setCascadeSsl(this.getBooleanConfig("isCascadeSSL", isCascadeSsl()));
    this.sslEstablished = false;
    if (AUTH_REQUIRED_RESPONSE == null) {
      AUTH_REQUIRED_RESPONSE = HttpMessage.httpVersion + " 407 Unauthorized" + "\r\n" + "Server: " + productName
          + "\r\n" + "Proxy-Authenticate: Basic realm=\"" + productName + " Authorization\"" + "\r\n"
          + "Cache-control: no-cache" + "\r\n" + "\r\n";
    }
    HttpMessage.setHttpVersion(this.getStringConfig("httpVersion", "1.0"));
  }

  /**
   * Server-to-client direction, mirroring handleRequest. bufferLength is always zeroed on exit,
   * and any exception closes the connection.
   */
  @Override
  public void flushBuffer() throws TunnelException {
    try {
      // With no input stream, nothing has been read from the server yet.
      if (inputStream == null) {
        return;
      }
      if (bufferLength <= 0) {
        return;
      }
      if (sslEstablished) {

        tryWrite(buffer, bufferLength);
        if (LogConfig.isDebugMode()) {
          if (logger.isDebugEnabled()) {
            logger.debug("Work as ssl ,and send server inf to client");
            logger.debug(DumpUtil.dumpBytes(buffer, bufferLength));
          }
        }
        bufferLength = 0;
        return;
      }
      if (response == null) {
        response = new HttpResponse();
      }
      // Once the response headers are done, the remaining bytes are body and go to the client
      // unchanged.
      if (response.getState() >= 2) {

        tryWrite(buffer, bufferLength);
        bufferLength = 0;
        return;
      }
      try {
        response.feed(buffer, bufferLength);
        bufferLength = 0;
      } catch (HttpException hex) {
        if (logger.isDebugEnabled()) {
          logger.debug(getName() + ": ", hex);
        }
        response.setStatusCode(200);
        response.setVersion(HttpMessage.httpVersion);
        response.buildStartLine();
      }
      if (response.getState() <= 1) {
        return;
      }
      // responseHandler gets the parsed response before its version and Connection header are
      // rewritten.
      this.responseHandler.updateFromMessage(response);
      response.setVersion(HttpMessage.httpVersion);
      String connection = response.getHeader("Connection");
      // Only an explicit Keep-Alive from the server is kept; a missing or other value becomes
      // Connection: close.
      if (connection == null || !connection.equalsIgnoreCase("Keep-Alive")) {
        response.setHeader("Connection", "close");
      }
      this.forwardRequest(response);
      bufferLength = 0;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(getName() + ": ", e);
      }
      bufferLength = 0;
      close();
      return;
    } finally {
      bufferLength = 0;
    }
  }

  /**
   * Returns null for a null or empty pool. In MODE_BALANCED it first advances the pool a random 0
   * to size-1 steps. It then reads up to size entries and returns the first non-null one. Example:
   * size 3 and Math.random() 0.7 give pos 2, so two entries are skipped and the third is returned.
   * Other methods skip nothing and take whatever next() yields.
   */
  public HostEntry selectProxy(ProxyPool srcPool, int method) {
    if (srcPool == null || srcPool.size() == 0) {
      return null;
    }
    HostEntry host = null;
    int pos = 0;
    int list_size = srcPool.size();
    if (method == MODE_BALANCED) {
      pos = (int) (Math.random() * list_size);
    }
    // skip a random number of entries so balancing starts at a random position
    while (pos > 0) {
      srcPool.next();
      pos--;
    }
    for (int i = 0; i < list_size; i++) {
      host = srcPool.next();
      if (host != null) {
        return host;
      }
    }
    return null;
  }

  public HostEntry selectLoadBalanced() {
    return this.selectProxy(loadBalanceList, pairMode);
  }

  public HostEntry selectPairServer() {
    return this.selectProxy(pairServers, remapMode);
  }

  /**
   * forwardResponse writes to the server side, while forwardRequest below writes to the client.
   */
  protected void forwardResponse(HttpMessage response) throws IOException {
    this.sendData(response.toBytes());
  }

  protected void forwardRequest(HttpMessage request) throws IOException {
    this.sendToClient(request.toBytes());
  }

  public void setAllowSsl(boolean allowSsl) {
    this.allowSsl = allowSsl;
  }

  public void setCascadeSsl(boolean asCascade) {
    this.cascadeSsl = asCascade;
  }

  public void setKeepAlive(boolean isKeepAlive) {
    this.keepAlive = isKeepAlive;
  }

  public void setSslTunnel(boolean isSslTunnel) {
    this.sslTunnel = isSslTunnel;
  }

  /**
   * A value outside 0 and 1 is ignored and the current mode is kept.
   */
  public void setPairMode(int pairMode) {
    if (pairMode >= 0 && pairMode <= 1)
      this.pairMode = pairMode;
  }

  /**
   * A value outside 0 and 1 is ignored here as well.
   */
  public void setRemapMode(int remapMode) {
    if (remapMode >= 0 && remapMode <= 1)
      this.remapMode = remapMode;
  }

  @Override
  public void registerSettings() {
    super.registerSettings();
  }
}
