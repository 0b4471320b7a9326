/*
 * Receives keep-alive datagrams on the configured port and passes the session id in each one to
 * ProxyServer.touchSession. The constructor binds the socket, exiting the process if it cannot,
 * and starts the TimeoutChecker that expires idle sessions.
 */
package app.server2;

import com.elviro.common.Lifecycle;
import com.elviro.common.NetConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpListener extends Thread implements Lifecycle {

  static DatagramSocket socket;

  static DatagramPacket packet;

  /**
   * Datagrams longer than 24 bytes are truncated, and only the first 8 bytes are decoded.
   */
  byte buffer[] = new byte[24];

  private final int port = NetConfig.getPort();

  private ProxyServer server;

  public UdpListener(ProxyServer server) {

    this.server = server;

    try {

      this.packet = new DatagramPacket(this.buffer, this.buffer.length);

      this.socket = new DatagramSocket(this.port);

    } catch (Exception exception) {

      log.error("Initialize UDP failed:" + exception.getMessage());

      System.exit(1);

    }

    TimeoutChecker dummy = new TimeoutChecker(server);

    dummy.start();

  }

  @Override
  public void run() {
    while (true) {
      try {
        // Every receive fills the same buffer. A failure is printed and the loop keeps listening.
        this.socket.receive(this.packet);
        this.handlePacket(this.buffer);
      } catch (Exception e) {

        e.printStackTrace();

      }

    }

  }

  /* the first 8 bytes of the packet hold the session id, big-endian */
  private void handlePacket(byte[] buffer) {
    // Each byte is made unsigned, then multiplied by 256 once for each byte after it. For example,
    // seven zero bytes followed by 0x01 give 1, and bytes ending 0x01 0x02 give 1·256 + 2 = 258.
    long id = 0;
    for (int i = 0; i < 8; i++) {

      long temp = buffer[i];

      if (buffer[i] < 0) {

        temp += 256;

      }
      for (int j = 0; j < 7 - i; j++) {
        temp *= 256;
      }

      id += temp;

    }
    this.server.touchSession(id);
  }

}
