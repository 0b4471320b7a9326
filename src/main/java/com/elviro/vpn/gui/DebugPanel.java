/*
 * Shows a log console with a clear button and, when debug mode is on or after a key chord on that
 * button, extra controls for tracing dispatcher events, raising log4j levels and loading a class
 * from a jar. There is one panel, built on the first getInstance call. The constructor lays out
 * the components, registers with EventDispatcher so onVpnEvent can append events while tracing is
 * checked, and starts a ConsoleMonitorThread unless the consoleoutput property is true.
 * actionPerformed serves both the debug checkbox and the invoke button.
 */
package com.elviro.vpn.gui;

import app.logging.LogConfig;

import com.elviro.common.ui.ConsolePanel;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.type.PeerInfo;

import i18n.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import events.EventBase;
import events.StatusListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DebugPanel extends JPanel implements StatusListener, ActionListener {

    private static Logger logger = LogConfig.getLogger(DebugPanel.class);

    private ConsolePanel logView = null;

    private JButton clearButton = null;

    private JCheckBox traceCheckBox = new JCheckBox(Messages.lookup("vpn", "traceEvent"));

    private JCheckBox debugCheckBox = new JCheckBox(Messages.lookup("debug"));

    private JTextField loggerFilterField = new JTextField();

    private JTextField jarPathField = new JTextField();

    private JTextField classNameField = new JTextField();

    private JButton invokeButton = new JButton("Invoke");

    /**
     * Created on the first getInstance call; the constructor is private, so this field holds the
     * only panel.
     */
    private static DebugPanel instance = null;

    private static boolean debugMode = false;

    static {
        // Set once, at class load, whenever the property exists with any value; initComponents
        // reads it to decide whether the debug controls start visible.
        if (System.getProperty("birdssoftaproxy.debug", null) != null) {
            debugMode = true;
        }
    }

    public static DebugPanel getInstance() {
        if (instance == null) {
            instance = new DebugPanel();
        }
        return instance;
    }

    /**
     * Builds a file URL from the path and loads the class through a new URLClassLoader. If a
     * public main(String[]) exists, it is invoked statically. Otherwise the class is created
     * through its no-arg constructor, then given setSize(300, 200) and setVisible(true) when those
     * methods exist. Any exception is logged and not rethrown.
     */
    public static void runClassFromJar(String jarPath, String className) {

        try {
            URL url = new URL("file:" + jarPath);
            URL[] urls = new URL[] { url };

            URLClassLoader childLoader = new URLClassLoader(urls);

            Class<?> classToLoad = childLoader.loadClass(className);

            Method[] methods = classToLoad.getMethods();

            Method mainMethod = null, setVisibleMethod = null, setSiseMethod = null;

            // The loop stops at the first main it finds; setVisible and setSize are only used when
            // no main exists, and then every method has been scanned. setVisible is matched by
            // name alone, so the last overload seen wins.
            for (Method method : methods) {
                if (method.toString().endsWith("main(java.lang.String[])")) {
                    mainMethod = method;
                    break;
                } else if (method.getName().equals("setVisible")) {
                    setVisibleMethod = method;
                }

                if (method.toString().endsWith("setSize(int,int)")) {
                    setSiseMethod = method;
                }
            }

            if (mainMethod != null) {
                mainMethod.invoke(null, new String[1]);
            } else {
                Object object = classToLoad.newInstance();

                if (setSiseMethod != null) {
                    setSiseMethod.invoke(object, 300, 200);
                }

                if (setVisibleMethod != null) {
                    setVisibleMethod.invoke(object, true);
                }
            }

        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * This is the default constructor
     */
    private DebugPanel() {
        // The components must exist before the listener is registered, because onVpnEvent appends
        // to logView and would fail on an event that arrived first.
        initComponents();
        EventDispatcher.getInstance().addListener(this);

        String property = System.getProperty("consoleoutput");

        // The monitor thread starts when the property is absent or holds anything other than
        // "true" in any letter case.
        if (property == null || !property.equalsIgnoreCase("true")) {
            new ConsoleMonitorThread().start();
        }
    }

    public void onActivated() {
    }

    /**
     * The checkbox is read on every event, so ticking or clearing it takes effect at once and
     * needs no listener of its own.
     */
    public void onVpnEvent(EventBase event) {
        if (traceCheckBox.isSelected()) {
            appendLog("" + event);
        }
    }

    public void appendLog(final String message) {

        logView.append(message);
    }

    /**
     * An empty filter gives INFO and a filter starting with "*" gives DEBUG for all loggers.
     * Otherwise the filter is split on commas and any part found anywhere in the name gives DEBUG.
     * For example, "vpn,net" makes com.elviro.vpn.gui.DebugPanel DEBUG and app.logging.LogConfig
     * INFO. The parts are not trimmed, so in "vpn, net" the second part keeps its leading space.
     */
    private Level levelFor(String name) {
        Level level = Level.INFO;
        String filter = loggerFilterField.getText().trim();
        if (filter.equals("")) {
            return level;
        }

        if (filter.startsWith("*")) {
            return Level.DEBUG;
        } else {
            String[] patterns = filter.split(",");
            for (int pos = 0; pos < patterns.length; pos++) {
                if (name.indexOf(patterns[pos]) >= 0) {
                    return Level.DEBUG;
                }
            }
            return Level.INFO;
        }
    }

    @SuppressWarnings("unchecked")
    public void actionPerformed(java.awt.event.ActionEvent evt) {

        if (evt.getSource() == debugCheckBox) {
            // Only loggers that already exist at the moment of the click are changed; a logger
            // created later keeps its own level. The names of loggers set to DEBUG are printed to
            // standard output.
            if (debugCheckBox.isSelected()) {
                // turn it on
                Enumeration<Logger> it = (Enumeration<Logger>) logger.getLoggerRepository().getCurrentCategories();
                while (it.hasMoreElements()) {
                    Logger apLogger = it.nextElement();
                    apLogger.setLevel(levelFor(apLogger.getName()));
                    if (apLogger.getLevel().equals(Level.DEBUG)) {
                        System.out.println(apLogger.getName() + "                " + apLogger.getLevel());
                    }
                }
            } else {
                // shut it down
                Enumeration<Logger> it = (Enumeration<Logger>) logger.getLoggerRepository().getCurrentCategories();
                while (it.hasMoreElements()) {
                    Logger apLogger = it.nextElement();
                    // Every existing logger goes back to INFO, and the root logger, which the
                    // enumeration does not include, is reset separately.
                    apLogger.setLevel(Level.INFO);
                }
                Logger.getRootLogger().setLevel(Level.INFO);
            }
        }

        if (evt.getSource() == invokeButton) {
            // Both fields are trimmed first, so stray spaces around a pasted path or class name do
            // not break loading.
            runClassFromJar(jarPathField.getText().trim(), classNameField.getText().trim());
        }
    }

    /**
     * This method initializes this
     */
    private void initComponents() {
        // Builds a three-row grid: the filter field, trace, debug and clear in row 0; jar path,
        // class name and invoke in row 1; and the log view in row 2, spanning four columns and
        // alone taking vertical weight.
        this.setName("Initializing");

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new java.awt.Insets(10, 10, 10, 10);
        setLayout(new GridBagLayout());
        this.setSize(600, 480);

        c.weighty = 0.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;

        c.weightx = 1.0;

        add(loggerFilterField, c);

        if (debugMode) {
            loggerFilterField.setVisible(true);
        } else {
            loggerFilterField.setVisible(false);
            // GridBagLayout skips components that are not visible, so this empty label takes cell
            // (0,0) with the same horizontal weight in place of the hidden filter field.
            add(new JLabel(""), c);
        }

        c.gridx++;

        c.weightx = 0.0;
        c.fill = GridBagConstraints.CENTER;

        add(traceCheckBox, c);
        if (debugMode) {
            traceCheckBox.setVisible(true);
        } else {
            traceCheckBox.setVisible(false);
        }

        c.gridx++;

        add(debugCheckBox, c);

        if (debugMode) {
            debugCheckBox.setVisible(true);
        } else {
            debugCheckBox.setVisible(false);
        }

        c.gridx++;
        add(getClearButton(), c);

        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;

        add(jarPathField, c);
        jarPathField.setToolTipText("Jar Full Path");
        if (debugMode) {
            jarPathField.setVisible(true);
        } else {
            jarPathField.setVisible(false);
        }

        c.gridx++;

        add(classNameField, c);
        classNameField.setToolTipText("Class Name");

        if (debugMode) {
            classNameField.setVisible(true);
        } else {
            classNameField.setVisible(false);
        }

        c.gridx++;

        c.weightx = 0.0;

        add(invokeButton, c);
        if (debugMode) {
            invokeButton.setVisible(true);
        } else {
            invokeButton.setVisible(false);
        }
        invokeButton.addActionListener(this);

        c.gridx = 0;
        c.gridy++;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.BOTH;
        add(getLogView(), c);

        // The trace checkbox gets no listener here because onVpnEvent reads its state directly.
        debugCheckBox.addActionListener(this);

    }

    /**
     * Obtain/create the output component.
     * 
     * @return the output component. Does not return <b>null</b>
     */
    private ConsolePanel getLogView() {
        // Created lazily; after initComponents, logView is never null, which appendLog relies on.
        if (logView == null) {
            logView = new ConsolePanel();
            logView.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        }
        return logView;
    }

    private JButton getClearButton() {
        if (clearButton == null) {
            clearButton = new JButton();
            clearButton.setText(Messages.lookup("clear"));
            clearButton.addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    // Clearing happens on the button's own listener; addClearListener adds more
                    // listeners that run on the same click.
                    logView.clear();
                }
            });
            clearButton.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override
                public void keyPressed(java.awt.event.KeyEvent evt) {

                    // Ctrl+Alt+Shift+D reveals the debug controls and dumps the peer list
                    if (evt.getModifiersEx() == 704 && evt.getKeyCode() == java.awt.event.KeyEvent.VK_D) {

                        traceCheckBox.setVisible(true);
                        debugCheckBox.setVisible(true);
                        loggerFilterField.setVisible(true);
                        jarPathField.setVisible(true);
                        classNameField.setVisible(true);
                        invokeButton.setVisible(true);

                        logger.warn("All Peers Number:" + PeerInfo.recountEnabled());
                        logger.warn("All Peers List:");

                        for (PeerInfo peerInfo : PeerInfo.snapshotPeers()) {
                            logger.warn("mac:" + peerInfo.getMacString() + "    user:" + peerInfo.getDisplayName());
                        }

                        logger.warn("The local peer is online:" + PeerInfo.getLocalInfo().isActive());

                    }
                }
            });
        }
        return clearButton;
    }

    public void addClearListener(ActionListener l) {
        getClearButton().addActionListener(l);
    }
}
