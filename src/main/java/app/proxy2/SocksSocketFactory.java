/*
 * Connects to a remote host through a SOCKS proxy, using the SOCKS support built into java.net.
 * The host-name variant resolves the name locally and delegates to the address variant, which
 * builds the Proxy, optionally installs credentials and connects. The Proxy is kept in a static
 * field, so each call replaces the one from the previous call.
 */
package app.proxy2;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;

public class SocksSocketFactory {

  static Proxy socksProxy = null;

  public static Socket createSocket(String addr, int port, String proxyAddr,

  int proxyPort, String orgIp, String socksUser, String socksPassword,

  String version) throws Exception {

    return null;

  }

  public static Socket createSocketByHost(String server, int port,

  String socksHost, int socksPort, String orgIp, String socksUser,

  String socksPassword, String version)

  throws Exception {

    InetAddress hostAddress;

    // Resolution happens on the local machine, so an unknown name fails with UnknownHostException
    // before the proxy is contacted.
    hostAddress = InetAddress.getByName(server);

    return SocksSocketFactory.createSocket(hostAddress, port, socksHost,

    socksPort, orgIp, socksUser, socksPassword, version);

  }

  public static Socket createSocket(InetAddress remoteHostAddress, int port,

  String socksHost, int socksPort, String orgIp, final String socksUser,

  final String socksPassword, String version) throws Exception {

    // A port of 0 counts as unset. Any other port is passed on to InetSocketAddress, which rejects
    // values outside 0 to 65535.
    if (socksHost == null || socksPort == 0) {

      throw new Exception("Socks Setting is error!"

      + "Please set correct Proxy host and port.");

    }

    InetSocketAddress socksProxyAddress = new InetSocketAddress(socksHost,

    socksPort);

    socksProxy = new Proxy(Proxy.Type.SOCKS, socksProxyAddress);

    if (socksUser != null && socksPassword != null) {

      // Authenticator.setDefault is JVM-wide, so these credentials answer every later password
      // request in the process, not just this handshake. If either value is null, the previous
      // default stays.
      Authenticator.setDefault(new Authenticator() {

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {

          return new PasswordAuthentication(socksUser, socksPassword.toCharArray());

        }

      });

    }

    Socket socket = new Socket(socksProxy);

    // No timeout is given, so this blocks until the proxy completes or refuses the connection.
    socket.connect(new InetSocketAddress(remoteHostAddress, port));

    return socket;

  }

}
