/*
 * Background thread that calls expireIdleSessions once a minute, forever. Any exception, including
 * interruption, is swallowed and the loop goes on.
 */
package app.server2;

public class TimeoutChecker extends Thread {

  private ProxyServer server;

  private final int intervalMillis = 1000 * 60;

  public TimeoutChecker(ProxyServer server) {
    this.server = server;
  }

  @Override
  public void run() {
    while (true) {
      try {
        sleep(this.intervalMillis);
        this.server.expireIdleSessions();
      } catch (Exception exception) {}
    }
  }

}
