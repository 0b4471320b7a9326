/*
 * Provides a browser panel with back, forward, home and reload buttons, an address bar with
 * arrow-key history recall, and a bounded URL history. Every navigation path (loadUrl, loadString,
 * the buttons, the address bar and hyperlinks) ends in applyUrl or openPage. openPage records the
 * URL as current and adds it to history; on Windows it passes most pages to an external launcher,
 * otherwise it loads the pane from a background ReloadThread that shows the reload page and then
 * the target. history, historyEnd and historyIndex together form the back and forward state, and
 * getInstance returns one lazily created shared instance.
 */
package app.browser;

import app.logging.LogConfig;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.ui.IconCache;
import com.elviro.common.ui.viewer.BrowserLauncher2;
import com.elviro.common.ui.viewer.UrlProcessFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.apache.log4j.Logger;

public final class NavigatorPanel extends JPanel implements HyperlinkListener, ActionListener
{
	/**
	 * Static, and every constructor call overwrites it according to the default locale.
	 */
	public static String welcomeUrl = "";
	public static String reloadUrl = "http://vendor.example/common/reload.htm";
	public static String forumUrl = "http://vendor.example/forum";
	private UrlProcessFactory windowsViewer = null;

	  private static Logger log = LogConfig.getLogger(NavigatorPanel.class);

	  private JEditorPane editorPane = new JEditorPane();
	  private HTMLEditorKit editorKit = new HTMLEditorKit();
	  private JPanel toolbarPanel = new JPanel();//工具条
	  private JPanel contentPanel = new JPanel();
	  private BorderLayout contentLayout = new BorderLayout();//内容面
	  private BorderLayout toolbarLayout = new BorderLayout();//地址栏
	  private BorderLayout mainLayout = new BorderLayout();
	  private JPanel buttonPanel = new JPanel();
	  private FlowLayout buttonLayout = new FlowLayout();
	  private JButton homeButton = new JButton();
	  private JButton backButton = new JButton();
	  private UrlBar urlBar = new UrlBar();
	  private JButton reloadButton = new JButton();
	  private JButton forwardButton = new JButton();
	  private URL startUrl = null; //起始url,非start page
	  private URL reloadPageUrl = null;
	  private URL currentUrl = null;
	  /**
	   * Holds up to 25 entries; once it is full, addToHistory shifts entries down and drops the
	   * oldest.
	   */
	  private URL history[] = new URL[25];
	  /**
	   * Index of the last filled history slot, or -1 while the history is empty.
	   */
	  private int historyEnd = -1;
	  /**
	   * Cursor for back, forward and the arrow keys. The DOWN key can push it to historyEnd + 1,
	   * and getHistoryUrl answers that position with startUrl.
	   */
	  private int historyIndex = 0;
	  /**
	   * Static, so it is shared by all NavigatorPanel instances, not only the singleton. A
	   * ReloadThread that starts while it is set skips its work.
	   */
	  private static boolean threadBusy = false;
	  
	  public static NavigatorPanel getInstance()
	  {
		  return SingletonHolder.instance;
	  }
	  /**
	   * Holder idiom: the JVM initializes this nested class, and so creates the instance, on the
	   * first getInstance call.
	   */
	  private static class SingletonHolder 
	  {
	    public static final NavigatorPanel instance = new NavigatorPanel();
	  }

	  /**
	   * buildUi seeds startUrl and the first history slot with the forum address. loadWelcome then
	   * replaces startUrl and starts loading the welcome page. If buildUi throws, the exception is
	   * printed and construction continues.
	   */
	  public NavigatorPanel()
	  {
	      super();

	      editorPane.setEditorKit(editorKit);
	      editorPane.setEditable(false);
	      // For example, Chinese in China gives "zh_CN" and selects the Chinese welcome page; any
	      // other language and country pair gets the default page.
	      String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	      if(lang.equalsIgnoreCase("zh_CN"))
		  {
	    	  welcomeUrl = "http://vendor.example/chinese/common/welcome.htm";
		  }
	      else
	      {
	    	  welcomeUrl = "http://vendor.example/common/welcome.htm";
	      }
	      try
	      {
	          buildUi();
	      }
	      catch (Exception e)
	      {
	          e.printStackTrace();
	      }
	      this.loadWelcome();
	  }
	  
	  public void loadWelcome()
	  {
		  URL url = null;
		  try
		{
			// A malformed address leaves url null. loadUrl then returns false because applyUrl
			// rejects null, and addToHistory ignores it, but the panel is still made visible.
			url = new URL(this.welcomeUrl);
		}
		catch(MalformedURLException e)
		{
			if(log.isDebugEnabled())
			{
				log.debug(e,e);
			}
		};
		loadUrl(url, true);
	  }

	/**
	 * 加载服务器页面
	 * @param url
	 * @param reload 是否需要重新加载到工作区
	 * @return 是否加载完成
	 */
	public boolean loadUrl(URL url, boolean reload)
	  {
		// Makes this URL the root for goFirst and resets the history cursor to 0. Passing reload
		// as true forces a load even when the URL equals currentUrl.
		startUrl = url;
		historyIndex = 0;
	    boolean success = applyUrl(url, reload, false);
	    addToHistory(url);
	    this.setVisible(true); 
	    return success;
	  }

	/**
	 * Works like loadUrl but parses a string first. Malformed text shows an error page and returns
	 * false; startUrl stays unchanged, but historyIndex has already been reset to 0.
	 */
	public boolean loadString(String aUrl, boolean reload)
	  {
	    URL url;
	    historyIndex = 0;
	    url = null;
	    try
	    {
	      url = new URL(aUrl);
	    }
	    catch (MalformedURLException e)
	    {
	      showHtml("Malformed URL", "<H1>Sorry,</H1> malformed URL <EM>"
	          + aUrl + "</EM>.");
	      return false;
	    }
	    startUrl = url;
	    boolean success = applyUrl(url, reload, false);
	    addToHistory(url);
	    this.setVisible(true);
	    return success;
	  }
	public void hidePanel()
	{
		this.setVisible(false);
	}
	/**
	 * Used by goFirst. Because reload is false, nothing happens when the URL is already current.
	 */
	private boolean showPage(URL url, boolean reload)
	{
		return this.applyUrl(url, reload, false);
	}
	/**
	 * Try to load the HTML document at the specified
	 * URL and show it in the editor pane.
	 * 
	 * @param url 要加载的URL
	 * @param decode 为true时即使是当前URL也重新加载
	 * @param useWindowsViewer 是否使用外部浏览器
	 */
	private boolean applyUrl(URL url, boolean decode, boolean useWindowsViewer)
	{
		if(log.isDebugEnabled())
		{
			log.debug("setURL parameters:"+url+":"+decode+ ":"+useWindowsViewer);
		}
		// Null returns false. When decode is false, a URL equal to currentUrl counts as success
		// without loading again.
		if(url == null) return false;
		if(!decode)//等于==false
		{
			if(currentUrl == null) ;
			else if(currentUrl.equals(url)) return true;//OK
		}
		try
		{
			if(log.isDebugEnabled())
			{
				log.debug("reload");
			}
			// openPage always receives reload as true, so decode only controls the shortcut above.
			// The external-viewer argument is passed through, but openPage forces it on when
			// running on Windows.
			openPage(url, true, useWindowsViewer);
		}
		catch (IOException e)
		{
			if(log.isDebugEnabled())
			{
				log.debug("",e);
			}
			showHtml("Error loading URL", "<H1>Sorry,</H1> could not load <EM>"
			          + url + "</EM>.");
			return false;
		}
		catch (Exception e)
		{
			if(log.isDebugEnabled())
			{
				log.error("Show HTML("+url.toString() + " error!", e);
			}
		}
		// Exceptions other than IOException are only logged, so for them the method still returns
		// true.
		return true;
	}
	private void showHtml(String title, String body)
	{
	    // Clearing currentUrl means the next applyUrl call for any URL, including the one that
	    // just failed, skips the equal-to-current shortcut.
	    currentUrl = null;
	    String html = "<HTML> <TITLE> " + title + " </TITLE> <BODY> " + body
	        + " </BODY> </HTML>";
	    BufferedReader reader = new BufferedReader(new StringReader(html));
	    editorPane.setText("");
	    this.urlBar.setText("");
	    try
	    {
	      // HTMLEditorKit.read parses the built markup into the pane's document, which was just
	      // cleared, starting at offset 0.
	      editorKit.read(reader, editorPane.getDocument(), 0);
	    }
	    catch (Exception e)
	    {
	      System.out.println("HtmlViewer.showString(..) failed:");
	      e.printStackTrace();
	    }
	    finally
	    {
	      try
	      {
	        reader.close();
	      }
	      catch (Exception e)
	      {
	        System.out.println("Close reader:");
	        e.printStackTrace();
	      }
	    }
	}
	/**
	 * Wires the button, address-bar and hyperlink listeners and uses text labels where IconCache
	 * returns no icon. It lays out the buttons to the west of the address bar, above a scroll pane
	 * holding the editor. Only the closing URL construction can throw.
	 */
	private void buildUi() throws Exception
	{
	    //homeButton in toolbar
	    homeButton.setToolTipText("Go to first page");
	    homeButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            goFirst(e);
	          }
	        });
	    //backButton in toolbar
	    backButton.setToolTipText("Go to last page");
	    backButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            goBack(e);
	          }

	        });
	    forwardButton.setToolTipText("Go to next page");
	    forwardButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            goForward(e);
	          }
	        });

	    //contentPanel in contentArea
	    editorPane.addHyperlinkListener(this);
	    contentPanel.setLayout(contentLayout);

	    String urlString = null;
	    //backButton icon and text in toolbar
	    ImageIcon icon = null;
	    urlString = "";
	    
	    icon = IconCache.getIcon("browser_back");
	    if(icon != null)
	    {
	    	backButton.setIcon(icon);
	    }
	    else
	    {
	    	backButton.setText("Back");
	    }
	    //homeButton icon and text in toolbar
	    urlString = "";
	    icon = IconCache.getIcon("browser_home");
	    if(icon != null)
	    {
	    	homeButton.setIcon(icon);
	    }
	    else
	    {
	    	homeButton.setText("Home");
	    }
	    //forwardButton icon and text in toolbar
	    urlString = "";
	    icon = IconCache.getIcon("browser_forward");
	    if(icon != null)
	    {
	    	forwardButton.setIcon(icon);
	    }
	    else
	    {
	    	forwardButton.setText("Forward");
	    }
	    //reloadButton icon and text in toolbar
	    urlString = "";
	    icon = IconCache.getIcon("browser_refresh");
	    if(icon != null)
	    {
	    	reloadButton.setIcon(icon);
	    }
	    else
	    {
	    	reloadButton.setText("Reload");
	    }

	    //toolbarPanel in toolbarArea
	    toolbarPanel.setLayout(toolbarLayout);
	    buttonPanel.setLayout(buttonLayout);

	    //urlBar in toolbarPanel
	    urlBar.setToolTipText("Enter URL here");
	    // UrlBar.addKeyListener forwards to its text field, so UP, DOWN and ENTER typed in the
	    // field reach handleKey.
	    urlBar.addKeyListener(new KeyAdapter()
	    {
	        public void keyPressed(KeyEvent e)
	        {
	          handleKey(e);
	        }
	      });
	    // UrlBar relays its GO button here, and actionPerformed calls goToAddress, the same method
	    // ENTER triggers.
	    urlBar.setActionListener(this);
	    //reloadButton in toolbar
	    reloadButton.setToolTipText("Reload page");
	    reloadButton.addActionListener(new ActionListener()
	        {
	          public void actionPerformed(ActionEvent e)
	          {
	            reload(e);
	          }
	        });

	    toolbarPanel.setPreferredSize(new Dimension(600,32));
	    this.setLayout(mainLayout);
	    toolbarPanel.add(urlBar, BorderLayout.CENTER);
	    toolbarPanel.add(buttonPanel, BorderLayout.WEST);
	    buttonPanel.add(backButton, null);
	    buttonPanel.add(forwardButton, null);
	    buttonPanel.add(homeButton, null);
	    buttonPanel.add(reloadButton, null);
	    this.add(toolbarPanel, BorderLayout.NORTH);
	    this.add(contentPanel, BorderLayout.CENTER);
	    JScrollPane statusPaneScroller = new JScrollPane(editorPane,
	        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
	        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	    contentPanel.add(statusPaneScroller, BorderLayout.CENTER);
	    this.setSize(800,600);
	    //加载可喜欢的首页
	    startUrl = new URL(forumUrl);
	    addToHistory(startUrl);
	    urlBar.setText(forumUrl);
	}
	/**
	 * With reload false, openPage only records the URL as current, puts it in the address bar and
	 * adds it to history, without loading the pane.
	 */
	public void navigate(URL url, boolean reload) throws Exception
	{
		openPage(url, reload, true);
	}
	/**
	 * 
	 * @param url 目标URL
	 * @param reload 是否加载到工作区
	 * @param useWindowsViewer
	 * @throws Exception
	 */
	public void openPage(URL url, boolean reload, boolean useWindowsViewer) throws Exception
	{
		// currentUrl and the address text are updated before any loading, so even a call with
		// reload false makes the URL current.
		currentUrl = url;
		this.urlBar.setText(currentUrl+"");
		if(reload)
		{
			int resCode = 0;
			boolean usePerfectApp = false;
			boolean isWindows = OsDetector.isAnyWindows();
			// On Windows the external flag is forced on whatever the argument, so external opening
			// depends only on the OS and the path check below.
			if(isWindows) useWindowsViewer = true;
			if(isWindows && useWindowsViewer)
			{
				// Welcome and reload pages are exempt and always load in the pane. For example, a
				// path containing /common/welcome.htm skips the launcher even on Windows.
				if(url.getPath().indexOf("/common/welcome.htm") < 0 
						&& url.getPath().indexOf("/common/reload.htm") < 0)
				{
					if(log.isDebugEnabled())
					{
						log.debug("Will use windows viewer");
					}
					usePerfectApp = true;
					if(windowsViewer == null)
			    	{
			    		windowsViewer = new BrowserLauncher2();
			    	}
					windowsViewer.createProcess(url);
				}
			}
			
			//下面开始准备内部viewer
			if(!usePerfectApp)
			{
				if(reloadPageUrl == null)
				{
					reloadPageUrl = new URL(NavigatorPanel.reloadUrl);
				}
				if(log.isDebugEnabled())
				{
					log.debug("reloadpage url:"+reloadPageUrl);
					log.debug("target url:"+url);
				}
				// ReloadThread loads these in order, the reload page first and then the target. If
				// another thread holds threadBusy, neither is loaded.
				Vector urls = new Vector();
				urls.addElement(reloadPageUrl);
				urls.addElement(url);
				// Loading runs off the calling thread, so openPage returns before the page
				// appears. IOExceptions from loading are logged in the thread and never reach
				// applyUrl.
				new ReloadThread(urls).start();
				if(log.isDebugEnabled())
				{
					log.debug(""+url);
				}
			}
		}
		// Runs in every branch, including external opens and calls with reload false.
		this.addToHistory(url);
	}
  /*
   * Handle the situation where the user clicks a hyperlink. Frame links
   * are processed by the document; download links are opened externally
   * on Windows, other links are loaded.
   */
  public void hyperlinkUpdate(HyperlinkEvent event)
  {
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
    {
      URL link = event.getURL();
      // Frame links are applied to the current HTMLDocument so that only the target frame changes.
      // navigate then just records the link as current and in history.
      if (event instanceof HTMLFrameHyperlinkEvent)
      {//如果是包含对话框中的连接，则直接加载到源页面
        HTMLFrameHyperlinkEvent frameEvent = (HTMLFrameHyperlinkEvent) event;
        HTMLDocument doc = (HTMLDocument) editorPane.getDocument();
        doc.processHTMLFrameHyperlinkEvent(frameEvent);
        try
        {
          navigate(link, false);
        }
        catch (Exception ex)
        {
        }
      }
      else
      {//正常打开URL
        try
        {
		  // Executable and archive links are opened with the external flag on Windows. On other
		  // systems a message dialog is shown and the link is not opened.
		  if(isDownloadUrl(link))
		  {
			  if(OsDetector.isAnyWindows())
			  {
				  openPage(link, true, true);
			  }
			  else
			  {
				  JOptionPane.showMessageDialog(CommonUtils.getParentFrame(this),
						"Please use other tools to download it.", "Message",
					    JOptionPane.INFORMATION_MESSAGE);
			  }
		  }
		  else
		  {
			  openPage(link, true, false);
		  }
        }
        catch (Throwable t)
        {
          // The back link uses currentUrl as it stands when the failure is caught; showHtml clears
          // it afterwards.
          showHtml("Could not follow link", "<H1>Page could not be loaded</H1><P>"
              + t + "<P><A HREF=\"" + currentUrl + "\">back</A>");
        }
      }//end if (event instanceof HTMLFrameHyperlinkEvent)
      
      // After any activated link, the history cursor moves to the last slot.
      historyIndex = historyEnd;
    }
  }

  /**
   * Null is ignored. The loop compares u with slots 0 to historyEnd - 1 and returns on a match.
   * With all 25 slots full (historyEnd 24), the increment gives 25, which is clamped back to 24
   * after every entry shifts down one, so slot 0 is dropped and u lands in slot 24.
   */
  private void addToHistory(URL u)
  {
	if(u == null) return;
    //已在历史中则不添加
	for(int i = 0; i < historyEnd; i++)
	{
		if(history[i].equals(u))
		{
			if(log.isDebugEnabled())
			{
				log.debug("old url ,don't add to history!");
			}
			return;
		}
	}
    historyEnd++;
    if (historyEnd >= history.length)
    {
      historyEnd = history.length - 1;
      for (int i = 0; i < history.length - 1; i++)
      {
        history[i] = history[i + 1];
      }
    }
    history[historyEnd] = u;
  }

  /**
   * 根据序号获取URL
   * @param num URL的序号
   * @return 如果URL存在的话则直接拿来；如果URL不存在或者序号不正确的话则默认为初始页面
   */
	private URL getHistoryUrl(int num)
	{
		if (log.isDebugEnabled())
		{
			log.debug("history num selected:" + num);
			for (int i = 0; i < this.historyEnd; i++)
			{
				log.debug("history num:" + i + "        " + history[i]);
			}
		}
		// Out-of-range positions, for example -1 or historyEnd + 1 from the DOWN key, return
		// startUrl.
		if (num < 0 || num > historyEnd)
			return this.startUrl;
		return history[num];
	}

	/**
	 * 转到文本框内的URL地址
	 */
	protected void goToAddress()
	{
		String urlText = this.urlBar.getText().trim();
		if (urlText == null)
			return;
		if (urlText.toLowerCase().equals("vendor")
				|| urlText.toLowerCase().equals("null") 
				|| urlText.toLowerCase().equals("jdoe") 
				|| urlText.toLowerCase().equals("java") 
				|| urlText.toLowerCase().equals("vpn") 
				|| urlText.toLowerCase().equals("free") 
				|| urlText.toLowerCase().equals("a-proxy")
				|| urlText.toLowerCase().equals("aproxy")
				|| urlText.toLowerCase().equals("vpn-x")
				|| urlText.toLowerCase().equals("vpnx")
				|| urlText.toLowerCase().equals("proxy")
				)
		{
			urlText = forumUrl;

		}
		else
		{
			if ((urlText.indexOf(":/")) < 0)
			{
				urlText = "http://" + urlText;
			}
		}
		if (urlText.equals("")) return;
		URL url = null;
		try
		{
			url = new URL(urlText);
		}
		catch (Exception e)
		{
			// Text that cannot be parsed is ignored without any message.
			return;
		}
		if(isDownloadUrl(url))
		{
			// decode is false, so retyping the current address does nothing.
			applyUrl(url, false, true);
		}
		else
		{
			applyUrl(url, false, false);
		}
		historyIndex = historyEnd;
	}

  /*
   * UP and DOWN walk through the history in the address bar,
   * ENTER goes to the typed address.
   */
  protected void handleKey(KeyEvent event)
  {
    URL url = null;
    // If the return key was just pressed, display the URL.
    int key = event.getKeyCode();
    // UP and DOWN only show a history entry in the address bar and place the caret at its end;
    // they do not navigate. For example, with historyEnd 2, DOWN from 2 moves to 3 and shows
    // startUrl.
    if (key == KeyEvent.VK_UP)
    {
      historyIndex--;
      if (historyIndex < 0)
        historyIndex = 0;
      urlBar.setText(getHistoryUrl(historyIndex) + "");
      urlBar
          .setCaretPosition((getHistoryUrl(historyIndex) + "").length());
    }
    if (key == KeyEvent.VK_DOWN)
    {
      historyIndex++;
      if (historyIndex > historyEnd)
        historyIndex = historyEnd + 1;
      urlBar.setText(getHistoryUrl(historyIndex) + "");
      urlBar
          .setCaretPosition((getHistoryUrl(historyIndex) + "").length());
    }
    if (key == KeyEvent.VK_ENTER)
    {
      goToAddress();
    }
  }
  
  /**
  * 根据文件名判断是否需要下载。
  */
  public static boolean isDownloadUrl(URL url)
  {
	  // The test uses the lowercased full URL text, so "FILE.ZIP" matches, but a query after the
	  // extension does not: "a.zip?x=1" returns false.
	  if(url == null) return false;
	  String urlText = url.toString().toLowerCase();
	  if(urlText.endsWith(".exe"))
	  {
		  return true;
	  }
	  else if(urlText.endsWith(".jar"))
	  {
		  return true;
	  }
	  else if(urlText.endsWith(".zip"))
	  {
		  return true;
	  }
	  else if(urlText.endsWith(".rar"))
	  {
		  return true;
	  }
	  return false;
  }
  public void actionPerformed(ActionEvent e)
  {
    if (e.getActionCommand().equals("go"))
    {
      goToAddress();
    }
  }

  /**
   * Loads startUrl, skipped if it is already current, and resets the cursor to 0, although history
   * slot 0 may hold a different URL.
   */
  void goFirst(ActionEvent ae)
  {
    //go first started page
    showPage(this.startUrl, false);
    //move the cursor to the startUrl
    historyIndex = 0;
  }

  /**
   * The cursor stops at 0. applyUrl is called with decode false, so stepping onto the current URL
   * does not reload it.
   */
  void goBack(ActionEvent ae)
  {
    //go last page
    historyIndex--;
    if (historyIndex < 0)
      historyIndex = 0;
    URL url = getHistoryUrl(historyIndex);
    if (isDownloadUrl(url))
    {
      applyUrl(url, false, true);
    }
    else
    {
      applyUrl(url, false, false);
    }

  }

  /**
   * decode true forces openPage even for the current URL. When currentUrl is null, for example
   * after an error page, applyUrl returns false and nothing happens.
   */
  void reload(ActionEvent ae)
  {
    if (isDownloadUrl(currentUrl))
    {
      applyUrl(currentUrl, true, true);
    }
    else
    {
      applyUrl(currentUrl, true, false);
    }
  }

  /**
   * Stops at historyEnd, unlike the DOWN key, which can go one past it.
   */
  void goForward(ActionEvent ae)
  {
    //go next hit page
    historyIndex++;
    if (historyIndex > historyEnd)
      historyIndex = historyEnd;

    URL url = getHistoryUrl(historyIndex);
    if (isDownloadUrl(url))
    {
      applyUrl(url, false, true);
    }
    else
    {
      applyUrl(url, false, false);
    }
  }

  public JPanel getToolbarPanel()
  {
    return (toolbarPanel);
  }

  /**
   * Only replaces the field; the panel that buildUi already added to the layout stays in place.
   */
  public void setToolbarPanel(JPanel p)
  {
    toolbarPanel = p;
  }
  
  /**
   * Loads each URL into the shared editorPane in order. An IOException for one URL is logged and
   * the loop continues with the next.
   */
  private class ReloadThread extends Thread
  {
	  
	  private Vector urls = null;

	  public ReloadThread(Vector urls)
	  {
		  this.urls = urls;
	  }
	  public void run()
	  {
		// If another ReloadThread has the flag set, this one returns without loading anything; the
		// finally block clears the flag even when loading fails.
		if(threadBusy)
		{
			log.warn("Open URL thread is busy!");
			return;
		}
	  	threadBusy = true;
		try
		{
			Enumeration em = urls.elements();
			URL tempUrl;
			while(em.hasMoreElements())
			{
				tempUrl = (URL)em.nextElement();
				try
				{
					editorPane.setPage(tempUrl);
				}
				catch (IOException e)
				{
					log.error(e,e);
				}
			}
		}
		catch(Exception e)
		{
			log.error(e,e);
		}
		finally
		{
			threadBusy = false;
		}
	  }
  }
}
