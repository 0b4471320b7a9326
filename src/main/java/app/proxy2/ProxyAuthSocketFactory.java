/*
 * Opens a socket to host:port through an HTTP proxy, using the CONNECT exchange of Commons
 * HttpClient's ProxyClient and authenticating as NTLM, Basic or Digest. The order in which the
 * client tries schemes comes from the birdProxyAuthPriority system property, which defaults to
 * NTLM, then Digest, then Basic. The credentials are picked by authMethod and registered for any
 * proxy scope. The socket returned is already tunnelled, so the caller talks to the target
 * directly.
 */
package app.proxy2;

import app.logging.LogConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

public class ProxyAuthSocketFactory {

  private static Logger log = LogConfig.getLogger(ProxyAuthSocketFactory.class);

  public static Socket createAuthenticatedSocket(String host, int port,

  String proxyHost, int proxyPort, String authMethod, String username,

  String password, String domain) throws IOException {

    ProxyClient client = null;

    client = new ProxyClient();

    // Parse the authentication scheme priority from a system property.
    String authPriority = System.getProperty("birdProxyAuthPriority",

    "NTLM,DIGEST,BASIC");

    // The default keeps the property non-null unless it is set to an empty string, and an empty
    // value skips the priority list so the client keeps its own ordering.
    if (authPriority != null && !authPriority.equals("")) {

      List authPrioritys = new ArrayList();

      // Entries are matched case-insensitively and in the listed order, but they are not trimmed,
      // so "NTLM, BASIC" keeps NTLM and logs " BASIC" as unsupported. Duplicates are kept.
      String[] aPrioritys = authPriority.split(",");

      for (int i = 0; i < aPrioritys.length; i++) {

        if (aPrioritys[i].equalsIgnoreCase("NTLM")) {

          authPrioritys.add(AuthPolicy.NTLM);

        }

        else if (aPrioritys[i].equalsIgnoreCase("DIGEST")) {

          authPrioritys.add(AuthPolicy.DIGEST);

        } else if (aPrioritys[i].equalsIgnoreCase("BASIC")) {

          authPrioritys.add(AuthPolicy.BASIC);

        } else {

          log.error("Can't support the authentication "

          + "authentication scheme named:" + aPrioritys[i]);

        }

      }

      client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY,

      authPrioritys);

    }

    client.getHostConfiguration().setHost(host, port);

    client.getHostConfiguration().setProxy(proxyHost, proxyPort);

    /* configure proxy credentials */

    Credentials cred = null;

    // NTLM credentials also need the local host name as the workstation, plus the domain. Basic
    // and Digest share plain username/password credentials. Any other method throws before the
    // proxy is contacted, and authMethod must be non-null.
    if (authMethod.equalsIgnoreCase("NTLM")) {

      cred = new NTCredentials(username, password, InetAddress

      .getLocalHost().getHostName(), domain);

    } else if (authMethod.equalsIgnoreCase("Basic")) {

      cred = new UsernamePasswordCredentials(username, password);

    } else if (authMethod.equalsIgnoreCase("Digest")) {

      cred = new UsernamePasswordCredentials(username, password);

    } else {

      throw new IOException("Cann't support auth method:" + authMethod);

    }

    client.getState().setProxyCredentials(new AuthScope(AuthScope.ANY), cred);

    // connect() performs the CONNECT exchange. A null socket means the proxy did not open the
    // tunnel, and its status line is put into the exception.
    ProxyClient.ConnectResponse response = client.connect();

    Socket tunnelSocket = response.getSocket();

    if (tunnelSocket == null) {

      final ConnectMethod connectMethod = response.getConnectMethod();

      throw new IOException("Socket not created: "

      + connectMethod.getStatusLine());

    }

    return tunnelSocket;

  }

}
