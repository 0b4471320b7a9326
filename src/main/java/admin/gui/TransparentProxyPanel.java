/*
 * Configuration form for the transparent proxy, stored under the transparent_proxy object name.
 */
package admin.gui;

public class TransparentProxyPanel extends ProxyConfigBase {
    public TransparentProxyPanel() {
        super();
    }

    @Override
    void initLayout() throws Exception {
        configStore.setObjectName("transparent_proxy");
        this.setName("Transparent proxy config");
        super.initLayout();
    }
}
