/*
 * Shows HTML pages in a read-only JEditorPane beneath a UrlBar, or hands links to an external
 * launcher. The GO action from the UrlBar and activated hyperlinks both lead into showPage or
 * openUrl. openUrl uses the external launcher only when OsDetector reports Windows and the static
 * useWindowsViewer switch is on; otherwise it shows the page in the pane. The url field holds the
 * page that reload redisplays, and the constructor starts it at a default address.
 */
package app.browser;

import app.logging.LogConfig;

import com.elviro.common.OsDetector;
import com.elviro.common.ui.viewer.BrowserLauncher2;
import com.elviro.common.ui.viewer.UrlProcessFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

/**
 * 浏览器面板<br>
 * 1.支持Hyperlink浏览
 * 2.支持外部浏览器
 */
@SuppressWarnings("serial")
public class BrowserPanel extends JPanel implements HyperlinkListener, ActionListener 
{
	private static Logger log = LogConfig.getLogger(BrowserPanel.class);
	/**
	 * Static, so one setting is shared by every BrowserPanel; it starts false, so openUrl shows
	 * pages in the pane until setUseWindowsViewer(true) is called.
	 */
	private static boolean useWindowsViewer = false;
	private BorderLayout layout = new BorderLayout();
	private URL url = null;
	private UrlBar urlBar = null;
	private JLabel label;
	private JEditorPane editor;
	/**
	 * Created on the first external open and reused for later ones.
	 */
	private UrlProcessFactory windowsViewer = null;
   
	public BrowserPanel()
	{
        setLayout(layout);

        setLayout(layout);
        try
		{
        	urlBar = new UrlBar();
			urlBar.setActionListener(this);
			editor = new JEditorPane();
			editor.setEditable(false);
			editor.addHyperlinkListener(this);
			JScrollPane scroller  = new JScrollPane(editor);
	        add(urlBar, BorderLayout.NORTH);
	        add(scroller, BorderLayout.CENTER);
	        
	        // In a new instance url is always null here, so this seeds the default page; the
	        // URL-taking constructor replaces it afterwards.
	        if(url == null)
	        {
	        	try
				{
					url = new URL("http://vendor.example");
				}
				catch(MalformedURLException e)
				{
					e.printStackTrace();
				}
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public BrowserPanel(URL url)
	{
		// The no-arg constructor first builds the UI and sets the default url; the assignment
		// after it replaces that default, even with null.
		this();
		this.url = url;
	}
	public void reload()
	{
		this.showPage(null);
	}
	/**
	 * A null argument redisplays the stored url. A non-null argument is shown but not stored, so
	 * reload still returns to the stored page.
	 */
	public void showPage(URL url)
	{
		if(this.editor == null) return;
		try
		{
			/*如果传入的URL为null，则打开当前URL*/
			if(url == null)
			{
				if(this.url != null) 
				{
					editor.setPage(this.url);
				}
			}
			else
			{
				editor.setPage(url);
			}
			editor.setBackground(Color.white);
		}
		catch (IOException e)
		{
			// On a load failure the pane is tinted and shows a message that names the stored url,
			// not the argument.
			editor.setBackground(new Color(0X9888E6));
			editor.setText("Can't find:"+this.url.toString() + "\n" + "Please check network or file");
		}
		catch (Exception e)
		{
			if(log.isDebugEnabled())
			{
				log.error("Show HTML("+url.toString() + " error!", e);
			}
		}
	}
	
	/**
	 * 使用本地viewer或本面板打开URL
	 * @param url
	 */
	public void openUrl(URL url)
	{
		//当windowsViewer配置为使用时
		if(OsDetector.isAnyWindows() && useWindowsViewer) 
		{
			if(windowsViewer == null)
	    	{
	    		windowsViewer = new BrowserLauncher2();
	    	}
			windowsViewer.createProcess(url);
		}
		else
		{
			showPage(url);
		}
	}
	public boolean isReady()
	{
		return true;
	}
	public void actionPerformed(ActionEvent e) 
	{
		// Only the "go" command that UrlBar sets on its button triggers a load. UrlBar.getUrl
		// returns null for unparsable text, which showPage treats as a reload of the stored page.
		if(e.getActionCommand().equals("go"))
		{
			showPage(this.urlBar.getUrl());
		}
	}
	public void hyperlinkUpdate(HyperlinkEvent e) 
	{
		try
		{
			// Only clicks (ACTIVATED) navigate; hover enter and exit events are ignored.
			if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			{
				URL url = e.getURL();
				openUrl(url);
			}
		}
		catch(Exception ee) 
		{
		}
	}
	
	public URL getUrl()
	{
		return url;
	}
	public void setUrl(URL url) 
	{
		this.url = url;
	}
	public static boolean isUseWindowsViewer()
	{
		return useWindowsViewer;
	}
	public static void setUseWindowsViewer(boolean useWindowsViewer)
	{
		BrowserPanel.useWindowsViewer = useWindowsViewer;
	}
	
}
