/*
 * Provides an address-bar panel made of a "URL:" label, a text field and a GO button. The button's
 * action goes to a single registered listener, and the field's text, caret, key listeners and
 * parsed URL are exposed to the owning browser panels.
 */
package app.browser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 地址栏
 */
public class UrlBar extends JPanel implements ActionListener
{
	private JLabel label = new JLabel("URL:");
	private JTextField urlField = new JTextField("");
	private JButton goButton = new JButton("GO");
    private BorderLayout layout = new BorderLayout();
    /**
     * Only one listener is kept; setActionListener replaces any earlier one.
     */
    private ActionListener listener = null;
	
	public UrlBar()
	{
        setLayout(layout);
        add(label, BorderLayout.WEST);
        add(urlField, BorderLayout.CENTER);
        add(goButton, BorderLayout.EAST);
        // BrowserPanel and NavigatorPanel both act only on this "go" command.
        goButton.setActionCommand("go");
        goButton.addActionListener(this);
	}
	public void setActionListener(ActionListener listener)
	{
		this.listener = listener;
	}

	public void actionPerformed(ActionEvent e) 
	{
		if(!e.getActionCommand().equals("go")) return;
		if(this.listener == null) return;
		listener.actionPerformed(e);
	}
	/**
	 * Parses the trimmed field text. Malformed text prints a stack trace and returns null; for
	 * example "host/page" without a scheme gives null.
	 */
	public URL getUrl() 
	{
		String urlText = urlField.getText().trim();
		URL ret = null;
		try
		{
			ret = new URL(urlText);
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Overridden so that listeners attach to the text field, where key events actually occur,
	 * rather than to the panel.
	 */
	@Override
	public synchronized void addKeyListener(KeyListener l)
	{
		this.urlField.addKeyListener(l);
	}
	
	public String getText()
	{
		return this.urlField.getText();
	}
	public void setCaretPosition(int len)
	{
		this.urlField.setCaretPosition(len);
	}
	public void setText(String url)
	{
		this.urlField.setText(url);
	}
}
