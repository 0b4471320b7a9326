/*
 * Subclass of AccessControlPanel whose three overrides only pass through to the inherited
 * versions.
 */
package admin.gui;

 public class AdvancedProxyConfig  extends AccessControlPanel {
  void initLayout() throws Exception {
    super.initLayout();
  }
  public void buildPanel() {
    super.buildPanel();
  }
  public void loadSettings() {
    super.loadSettings();
  }
}
