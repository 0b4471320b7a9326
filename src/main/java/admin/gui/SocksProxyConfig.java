/*
 * Variant of ProxyConfigBase for SOCKS: applyConfig sets the store object name "socks" before the
 * inherited setup. buildComponents adds a note about advanced configuration and then hides the
 * note and the host, port, user and password fields.
 */
package admin.gui;

public class SocksProxyConfig extends ProxyConfigBase {
  void applyConfig() throws Exception {
		configStore.setObjectName("socks");
		this.setName("Socks config");
    super.applyConfig();
  }

  public void buildComponents() {
    super.buildComponents();

    // set host port user password invisible
    String prevText = noteLabel.getText();
    // The hint is appended to whatever text the base class set. The label itself is hidden on the
    // next line.
    noteLabel.setText(prevText + "(Please use advanced configure)");
    noteLabel.setVisible(false);
    hostField.setVisible(false);
    portField.setVisible(false);
    userField.setVisible(false);
    passwordField.setVisible(false);
  }
  public void loadValues() {
    super.loadValues();
  }
  public void clearValues() {
    super.clearValues();
  }
  public static void main(String[] args) {
    SocksProxyConfig socksProxyConfig = new SocksProxyConfig();
		ProxyConfigBase.showInFrame(socksProxyConfig);
  }
}
