/*
 * One shared HandlerBase that ProxyServer uses for every Stateless call, whatever the handle.
 */
package app.server2;

public class StatelessHandler extends HandlerBase {
  public StatelessHandler() {
    super();
  }
}
