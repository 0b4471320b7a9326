/*
 * Telnet proxy panel that names its store object "telnet_proxy" before the inherited applyConfig
 * runs.
 */
package admin.gui;

public class TelnetProxyConfig extends ProxyConfigBase {
  void applyConfig() throws Exception {
  	configStore.setObjectName("telnet_proxy");
    this.setName("Telnet proxy config");
      super.applyConfig();
  }
}
