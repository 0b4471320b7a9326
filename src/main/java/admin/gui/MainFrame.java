/*
 * Main window of the admin console. The constructor connects the shared static AdminClient to the
 * configuration server, reads a Properties object from it into the static ServerConfig, and then
 * builds the menus, toolbar, status line and a split pane. The split pane holds a navigation panel
 * on the left and a desktop pane on the right, with a browser panel loaded with the home page
 * behind it. Every menu item and toolbar button sends its action command to actionPerformed.
 * Dialog panels open as internal frames, looked up by title so each one is reused rather than
 * duplicated. The start and stop buttons send an "all" request to the server.
 */
package admin.gui;

import app.admin.AdminClient;
import app.browser.NavigatorPanel;
import app.logging.LogConfig;
import app.server.ServerConfig;
import app.util.IntParser;

import com.elviro.common.ClientConstants;
import com.elviro.common.Lifecycle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * An MDI-enabled application main frame.
 */
public class MainFrame extends JFrame implements ActionListener, Lifecycle {
	private static Logger logger =LogConfig.getLogger("com.elviro.client.admin.gui.MainFrame");
	
	JPanel contentPane;
    int gap = 6;
    JMenuBar menuBar = new JMenuBar();
    JMenu fileMenu = new JMenu();
    JMenuItem reconnectItem = new JMenuItem();
    JMenuItem exitItem = new JMenuItem();
    JMenu configMenu = new JMenu();
    JMenuItem preferencesItem = new JMenuItem();
    JMenuItem configProxyItem = new JMenuItem();
    JMenu helpMenu = new JMenu();
    JMenuItem aboutItem = new JMenuItem();
    JToolBar toolBar = new JToolBar();
    JButton helpButton = new JButton();
	
    ImageIcon openIcon;
    ImageIcon closeIcon;
    ImageIcon helpIcon;
    ImageIcon startIcon;
    ImageIcon stopIcon;
    ImageIcon configIcon;
    
    BorderLayout layout = new BorderLayout();
    JButton startButton = new JButton();
    JButton stopButton = new JButton();
    JButton configButton = new JButton();
    JSplitPane splitPane = new JSplitPane();
    JPanel leftPanel;

    private JPanel proxyPanel = null;
    
    private JDesktopPane desktopPane = new JDesktopPane();
    JScrollPane scrollPane = new JScrollPane();

    /**
     * statusLabel is static, so every MainFrame and any other caller share one status line that
     * starts with this text.
     */
    public static String welcomeMessage = "Welcome to use " + AdminMain.title;
    
    
    public static JLabel statusLabel = new JLabel(welcomeMessage);
   
    /**
     * These are shared by the whole class: loadConfig fills properties and settings from
     * configClient, and the other methods reuse the same connection.
     */
    public static AdminClient configClient = new AdminClient();
    public static ServerConfig settings = new ServerConfig();
    public static Properties properties = null;
    
    /**
     * Construct the frame
     */
    public MainFrame() {
        
        // This enables WINDOW_EVENT_MASK so that processWindowEvent receives the closing event
        // even though no WindowListener is registered.
        enableEvents(java.awt.AWTEvent.WINDOW_EVENT_MASK);
        try {
        	connectConfigServer();
        	try {
        		// A load failure only shows a dialog, so buildUi still runs. Any other exception,
        		// including one from buildUi, is printed and the frame may be left partly built.
        		loadConfig();
        	}
        	catch(Exception e) {
        		JOptionPane.showMessageDialog(this,"Load properties error , please check network.","Error message"  ,
                        JOptionPane.ERROR_MESSAGE);
        	}
            buildUi();
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(IntParser.getResource("image/config.gif")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  /**
   * This reads one item from the server connection. A Properties result replaces the static
   * properties. A Byte result is treated as an error signal and thrown before anything is applied.
   * Any other type leaves properties as it was, which is null before the first successful load,
   * and that value is still handed to the client and settings.
   */
  public static void loadConfig() throws Exception {
    Object retObj = configClient.nextItem();
    if(retObj instanceof Properties) {
      properties = (Properties) retObj;
  }
  if(retObj instanceof java.lang.Byte) {
      throw new Exception();
  }
  configClient.setProperties(properties);
	settings.init(properties, "main");
  }
  
  public JInternalFrame wrapInFrame(JPanel panel) {
      // The four true flags make the frame resizable, closable, maximizable and iconifiable. pack
      // then sizes it to the panel's preferred size.
      JInternalFrame frame = new JInternalFrame("", true, true, true, true);
      frame.setContentPane(panel);
      frame.pack();
      return frame;
  }
  
  /**
   * Builds the user interface for the main window
   * @throws Exception
   */
  private void buildUi() throws Exception {
  	
	  this.setTitle(AdminMain.title);
  	
	    openIcon = new ImageIcon(IntParser.getResource("image/openFile.gif"));
	    closeIcon = new ImageIcon(IntParser.getResource("image/closeFile.gif"));
	    helpIcon = new ImageIcon(IntParser.getResource("image/help.gif"));
	    startIcon = new ImageIcon(IntParser.getResource("image/start.gif"));
	    stopIcon = new ImageIcon(IntParser.getResource("image/stop.gif"));
	    configIcon = new ImageIcon(IntParser.getResource("image/config.gif"));
	    
      contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(layout);
      // The frame starts at 800 by 600 pixels. The split pane divider starts at 120 pixels from
      // the left, which is the initial width of the navigation side.
      this.setSize(new Dimension(800, 600));
      fileMenu.setText("File");
      reconnectItem.setText("Reconnect to server");
      reconnectItem.setActionCommand("reconnect");
      reconnectItem.addActionListener(this);
      exitItem.setText("Exit");
      exitItem.setActionCommand("exit");
      exitItem.addActionListener(this);
      helpMenu.setText("Help");
      aboutItem.setText("About");
      aboutItem.setActionCommand("about");
      aboutItem.addActionListener(this);
      helpButton.setIcon(helpIcon);
      helpButton.setToolTipText("Help");
      helpButton.addActionListener(this);
      helpButton.setActionCommand("about");
      startButton.setToolTipText("Start All Proxy Service");
      startButton.setIcon(startIcon);
      startButton.setActionCommand("startall");
      startButton.addActionListener(this);
      stopButton.setToolTipText("Stop All Proxy Service");
      stopButton.setIcon(stopIcon);
      stopButton.setActionCommand("stopall");
      stopButton.addActionListener(this);
      configButton.setToolTipText("Config");
      configButton.setIcon(configIcon);
      configButton.setActionCommand("configproxyserver");
      configButton.addActionListener(this);
      splitPane.setMinimumSize(new Dimension(60, 60));
      splitPane.setDividerSize(8);
      splitPane.setDividerLocation(120);
      splitPane.setOneTouchExpandable(true);
      scrollPane.setAutoscrolls(true);
      preferencesItem.setText("Preferences");
      preferencesItem.setActionCommand("preferencesconfig");
      preferencesItem.addActionListener(this);
      configProxyItem.setText("Config proxy server");
      configProxyItem.setActionCommand("configproxyserver");
      configProxyItem.addActionListener(this);
    configMenu.setText("Config");
      toolBar.add(startButton, null);
      toolBar.add(stopButton, null);
      toolBar.add(configButton, null);
      toolBar.add(helpButton);
      fileMenu.add(reconnectItem);
      fileMenu.addSeparator();
      fileMenu.add(exitItem);
      configMenu.add(preferencesItem);
      configMenu.add(configProxyItem);
      helpMenu.add(aboutItem);
      menuBar.add(fileMenu);
      menuBar.add(configMenu);
      menuBar.add(helpMenu);
      this.setJMenuBar(menuBar);
      // BorderLayout puts the toolbar at the top, the status label at the bottom and the split
      // pane in the remaining centre area.
      contentPane.add(toolBar, java.awt.BorderLayout.NORTH);
      contentPane.add(statusLabel, java.awt.BorderLayout.SOUTH);
      contentPane.add(splitPane, java.awt.BorderLayout.CENTER);
      BorderLayout borderLayout1 = new BorderLayout();
      URL url = null;
      try {
      	url = new URL(ClientConstants.HOME_PAGE);
      }
      catch(MalformedURLException e) {
      	if(MainFrame.logger.isDebugEnabled()) {
		    MainFrame.logger.debug("", e);
      	}
      }
      proxyPanel = new NavigatorPanel();
      // JDesktopPane is a layered pane, and this Integer is the layer. Integer.MIN_VALUE sits
      // below the default layer used by internal frames, so the browser panel stays behind every
      // frame opened later.
      desktopPane.add(proxyPanel, new Integer(Integer.MIN_VALUE));
      ((NavigatorPanel)proxyPanel).loadUrl(url, true);

      splitPane.add(desktopPane, JSplitPane.RIGHT);
      
      leftPanel = new NavigationPanel(this);
      leftPanel.setMinimumSize(new Dimension(109,324));
      splitPane.add(leftPanel, JSplitPane.LEFT);
      
      // Children of the desktop pane get no size from a layout manager. The panel therefore needs
      // an explicit size here, and onResized updates it after each resize.
      proxyPanel.setSize(664, 600);
      
      addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
        	onResized(e);
        }
      });
  }
  
  public void onResized(ComponentEvent e) {
  	splitPane.setSize(splitPane.getWidth(), splitPane.getHeight());
  	// The browser panel is sized to the desktop pane (the right-hand component) so it keeps
  	// filling the visible area when the window size changes.
  	proxyPanel.setSize(splitPane.getRightComponent().getSize());
  	repaint();
  }

  /**
   * Dispatch works by action command string, and commands that match no branch are ignored. The
   * help button and the About item share "about". The Config button and the Config proxy server
   * item share "configproxyserver".
   */
  public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      if (cmd.equals("exit")) {
      	exitApp();
      }
      else if (cmd.equals("about")) {
      	showAbout();
      }
      else if(cmd.equals("reconnect")) {
      	// The reconnect command calls AdminMain.loadConfig rather than this class's loadConfig,
      	// and then opens the server connection again.
      	AdminMain.loadConfig();
      	connectConfigServer();
      }
      else if(cmd.equals("configproxyserver")) {
      	showProxyConfig();
      }
      else if(cmd.equals("startall")) {
      	// The start and stop requests send a single row, the string "all", in place of a list of
      	// individual services.
      	Vector rows = new Vector();
      	rows.addElement("all");
				this.startServices(rows);      	
      }
      else if(cmd.equals("stopall")) {
      	Vector rows = new Vector();
      	rows.addElement("all");
				this.stopServices(rows);      	
      }
      else if(cmd.equals("preferencesconfig")) {
      	showPreferences();
      }
  }
  
  public void exitApp() {
  	System.exit(0);
  }
  
  public void showAbout() {
  	AboutDialog dlg = new AboutDialog(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = this.getSize();
		Point loc = this.getLocation();
		// This centres the dialog over the frame. For example, a frame 800 wide at x=100 with a
		// dialog 300 wide gives x = (800-300)/2 + 100 = 350.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		// The dialog is made modal before show, so show blocks until the About dialog closes.
		dlg.setModal(true);
		dlg.show();
  }

  /**
   * Overridden so we can exit when window is closed
   */
  protected void processWindowEvent(WindowEvent e) {
        // The superclass runs first so registered listeners still get the event. On WINDOW_CLOSING
        // the whole JVM exits, not only this frame.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        	exitApp();
        }
  }
  
  public boolean connectConfigServer() {
  	// The caller receives the raw connect result. The error dialog is only extra feedback, and the
  	// constructor ignores the returned value.
  	boolean success = configClient.connect();
  	if(!success) {
      JOptionPane.showMessageDialog(this,"Connect configure server failed , please check network.\nMake sure that configure server is running.","Error message"  ,
                 JOptionPane.ERROR_MESSAGE);
  	}
  	return success;
  }
  
  public void startServices(Vector rows) {
  	// An empty vector returns at once, with no server call and no dialog.
  	if(rows.size() == 0) {
  		return;
  	}
  	// Only a negative result counts as failure. Zero or any positive value is accepted silently.
  	int ret = configClient.validateRows(rows);
  	if(ret < 0) {
      JOptionPane.showMessageDialog(this,"Start service failed, please check network.\nMake sure that configure server is running.","Error message"  ,
                 JOptionPane.ERROR_MESSAGE);
  	}
  }
  
  public void stopServices(Vector rows) {
  	if(rows.size() == 0) {
  		return;
  	}
  	// Same contract as startServices, but the request goes through applyRows. A negative result is
  	// reported as a failed stop.
  	int ret = configClient.applyRows(rows);
  	if(ret < 0) {
      JOptionPane.showMessageDialog(this,"Stop service failed, please check network.\nMake sure that configure server is running.","Error message"  ,
                 JOptionPane.ERROR_MESSAGE);
  	}
  }

  public void setStatusText(String text) {
    // statusLabel is static, so this text changes the status line for every frame at once.
    this.statusLabel.setText(text);
  }
  
  public void showProxyConfig() {
  	String title = "Proxy configure";
  	// The lookup is by case-insensitive title, so a second request brings the existing frame
  	// forward instead of adding another one.
  	JInternalFrame f = findFrameByTitle(desktopPane, title);
      if(f == null) {
    	f = wrapInFrame(new ProxyConfigPanel());
      	desktopPane.add(f);
        f.setTitle(title);
      }
  	// setMaximum and setSelected can be vetoed and throw. The empty catch lets show still run,
  	// leaving the frame unmaximized or unselected.
  	try {
	      f.setMaximum(true);
	    f.toFront();
	    f.setSelected(true);
  	}
  	catch(Exception e) {}
      f.show();
  }
  private JInternalFrame findFrameByTitle(JDesktopPane desktopPane,
	      String title) {
	      JInternalFrame[] arr = desktopPane.getAllFrames();
	      for (int i = 0; i < arr.length; i++) {
	        // This returns the first match. A frame with a null title never matches, because
	        // equalsIgnoreCase(null) is false. When nothing matches the result is null.
	        if (title.equalsIgnoreCase(arr[i].getTitle())) {
	          return arr[i];
	        }
	      }
	      return null;
	    }
  public void showPreferences() {
  	String title = "Preferences";
  	JInternalFrame f = findFrameByTitle(desktopPane, title);
    if(f == null) {
  		BaseConfigPanel panel = new PreferencesPanel();
  		// The configuration must be given to the panel before buildPanel, and only a newly created
  		// panel gets it. A reused frame keeps the values it was built with.
  		panel.accept(AdminMain.config);
  		panel.buildPanel();
    	f = wrapInFrame(panel);
    	desktopPane.add(f);
      f.setTitle(title);
    }
  	try {
  	    // Unlike the proxy frame, this one is packed to the panel's preferred size instead of
  	    // being maximized.
  	    f.pack();
  	    f.toFront();
  	    f.setSelected(true);
  	}
  	catch(Exception e) {}
  	
    f.show();
  }
}
