/*
 * Variant of ProxyConfigBase for the HTTP proxy: applyConfig sets the store object name
 * "http_proxy" and the component name, then runs the inherited setup. main shows one instance in a
 * frame through the base class helper.
 */
package admin.gui;

public class HttpProxyConfig extends ProxyConfigBase {
  void applyConfig() throws Exception {
		configStore.setObjectName("http_proxy");
		this.setName("Http proxy config");
    super.applyConfig();
  }
  public void buildComponents() {
    super.buildComponents();
  }
  
  public void loadValues() {
    super.loadValues();
  }
  public void clearValues() {
    super.clearValues();
  }
  /**
   * Lets this panel be run and viewed on its own, outside the main window.
   */
  public static void main(String[] args) {
    HttpProxyConfig httpProxyConfig = new HttpProxyConfig();
		ProxyConfigBase.showInFrame(httpProxyConfig);
  }
}
