/*
 * Starts the configuration client by reading admin.properties into shared static settings, showing
 * an optional splash window, and then opening the centred MainFrame. The statics (config,
 * configReader, configWriter, title, version, manageServer) are filled by loadConfig and the
 * constructor and are read by other classes, such as AboutDialog, so they hold their defaults
 * until then. configReader reads values under the proxyadmin object name, and configWriter is
 * pointed at the same Properties and file for saving.
 */
package admin.gui;

import app.admin.ProxyAdminSaver;
import app.logging.LogConfig;
import app.server.ServerConfig;
import app.util.IntParser;

import com.elviro.common.OsDetector;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.UIManager;

import ui.SplashWindow;
import com.elviro.common.CommonUtils;

import org.apache.log4j.Logger;

public class AdminMain {
    boolean packWindow = false;
    boolean showSplash = false;

    private SplashWindow splashWindow = null;

    public static Properties config = null;
    public static String productName = "";
    public static String title = "";
    public static ServerConfig configReader = new ServerConfig();
    public static ProxyAdminSaver configWriter = new ProxyAdminSaver();
    public static String configFile = IntParser.resolvePath("admin.properties");
    public static String manageServer = "127.0.0.1";
    public static String version = "";

    private static Logger log = LogConfig.getLogger(
            "com.elviro.client.admin.gui.MainWin");

    //--------------------------------------------------------------------------
    // Construct the application
    public AdminMain() {
        AdminMain.loadConfig();
        // showSplash and version are read only after loadConfig has initialised configReader.
        showSplash = configReader.getBoolean("showSplash", true);
        version = configReader.getString("version", "unknown version");
        if (showSplash) {
            splashWindow = new SplashWindow();
            CommonUtils.centerWindow(splashWindow);
            splashWindow.setVisible(true);
        }
        MainFrame frame = new MainFrame();
        if (packWindow) {
            frame.pack();
        } else {
            frame.validate();
        }

        // Center the window
        CommonUtils.centerWindow(frame);
        frame.setVisible(true);
        // On Windows the splash is raised above the main frame that was just shown.
        if (showSplash && OsDetector.isAnyWindows()) {
            splashWindow.toFront();
        }

        // The calling thread waits three seconds with the main window already visible, and then
        // the splash is sent back (on Windows) and disposed.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            System.err.println("Splash Window Interrupted!");
        }

        if (showSplash) {
            if (OsDetector.isAnyWindows()) {
                splashWindow.toBack();
            }
            splashWindow.dispose();
        }
    }

    /**
     * 读取配置数据。
     */
    public static void loadConfig() {
        config = ServerConfig.readProperties(configFile);
        // An unreadable file gives an empty Properties, so every later lookup falls back to its
        // default.
        if (config == null) {
            log.error("Cann't load \"" + configFile + "\".");
            config = new Properties();
        }
        try {
            configReader.init(config, "proxyadmin");
        } catch (Exception e) {
            log.error(e);
        }
        configWriter.setProperties(config);
        configWriter.setFilePath(configFile);
        productName = configReader.getString("productName", "A-Proxy");
        // With no productName set, this gives "A-Proxy GUI configure client tool".
        title = productName + " GUI configure client tool";
        manageServer = configReader.getString("manangeServer",
                                              "127.0.0.1").trim();
    }

    /**
     * 主函数。
     * @param args 命令行参数
     */
    public static void main(String[] args) {
        // Fonts are replaced before any window is created, so every component built afterwards
        // picks them up.
        changeDefaultFonts();
        new AdminMain();
    }

    //--------------------------------------------------------------------------

    /**
     * 改变Swing控件的默认字体。
     */
    public static void changeDefaultFonts() {
        String name = "dialog";
        int size = 12;
        try {
            Enumeration keys = UIManager.getDefaults().keys();
            String key;
            while (keys.hasMoreElements()) {
                key = keys.nextElement().toString();
                // Every UI default whose key contains "font" or "Font" becomes plain dialog at 12
                // points.
                if (key.indexOf("font") != -1 || key.indexOf("Font") != -1) {
                    UIManager.put(key, new Font(name, Font.PLAIN, size));
                }
            }
        } catch (Exception ex) {
            log.error("Tool:changeDefaultFonts error:" + ex.getMessage());
        }
    }
}
