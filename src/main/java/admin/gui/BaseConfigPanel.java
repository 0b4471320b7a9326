/*
 * Base for the configuration form panels: a BorderLayout panel whose centre holds formPanel, which
 * uses a GridBagLayout. A panel receives its Properties through accept, and buildPanel then binds
 * configStore to them and resets the shared constraints to cell (0,0). Subclasses call
 * super.buildPanel and add widgets by moving constraints.gridx and gridy. loadSettings and
 * saveSettings are left to subclasses, which move values between the widgets and configStore. The
 * name and type reported through Configurable come from the title and configKey fields.
 */
package admin.gui;

import config.AppLifecycle;
import app.server.ServerConfig;
import app.util.IntParser;

import com.elviro.common.Configurable;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class BaseConfigPanel extends CfgPanel
        implements Configurable, ActionListener{

    //--------------------------------------------------------------------------
    // 组件位置
    protected JPanel formPanel = new JPanel();
    protected GridBagConstraints constraints = new GridBagConstraints();
    protected GridBagLayout gridLayout = new GridBagLayout();
    protected BorderLayout borderLayout = new BorderLayout();

    //--------------------------------------------------------------------------
    // 面板内部数据信息

    protected String title = "Common Config";
    protected String configKey = "common";

    protected String configFileName =
            IntParser.resolvePath(AppLifecycle.CONFIG_FILE);

    /** 数据源 */
    protected Properties properties;

    /** 数据访问器 */
    protected ServerConfig configStore = new ServerConfig();

    public BaseConfigPanel() {
        try{
            this.setLayout(borderLayout);
            // initLayout is overridable and runs here, in the base constructor, before the
            // subclass field initialisers.
            initLayout();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    void initLayout() throws Exception{
        this.setLayout(borderLayout);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
    }

    public void buildPanel() {
        // configStore is bound only once, and if accept was not called first, properties is still
        // null when passed to init. An init failure is ignored.
        if (configStore.getProperties() == null) {
            // 未提供数据源时加入主配置
            String objName = configStore.getObjectName();
            try {
                // With no object name set, the section defaults to "main".
                configStore.init(properties, (objName == null ? "main" : objName));
            } catch (Exception ex) {
            }
        }

        this.add(formPanel, BorderLayout.CENTER);
        formPanel.setLayout(gridLayout);
        // Every cell fills horizontally, with 3-pixel top and bottom insets, 10-pixel side insets
        // and equal weights.
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.gridheight = 1; // Cell height
        constraints.gridwidth = 1; // Cell width
        constraints.gridx = 0; // Cell x
        constraints.gridy = 0; // Cell y
        constraints.insets = new Insets(3, 10, 3, 10); // Cell insets
        constraints.ipadx = 0; // Cell right left space filler
        constraints.ipady = 0; // Cell top down ..
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

    }

    @Override
    public void accept(Object data) {
        try {
            // A non-Properties argument throws at the cast, so properties keeps its old value and
            // an error is logged.
            properties = (Properties) data;
        } catch (Exception e) {
            log.error("The store body isn't properties.");
        }
    }

    @Override
    public String getName() {
        return title;
    }

    /**
     * Stores the name in title rather than in the component name, so getName returns whatever was
     * set here.
     */
    @Override
    public void setName(String name) {
        title = name;
    }

    @Override
    public String getType() {
        return configKey;
    }

    abstract public void loadSettings();

    public ServerConfig getConfig() {
        return configStore;
    }

    abstract public void saveSettings();

    public static void showInFrame(JPanel panel) {
        JFrame frame = new JFrame() {
            @Override
            protected void processWindowEvent(WindowEvent we) {
                // The default close handling runs first, and then the whole JVM exits.
                super.processWindowEvent(we);
                if (we.getID() == WindowEvent.WINDOW_CLOSING) {
                    System.exit(0);
                }
            }
        };
        // Plain JPanels are shown as they are, while config panels get their widgets built first.
        if (panel instanceof BaseConfigPanel) {
            ((BaseConfigPanel) panel).buildPanel();
        }
        frame.setContentPane(panel);
        frame.pack();
        frame.setVisible(true);
    }
}
