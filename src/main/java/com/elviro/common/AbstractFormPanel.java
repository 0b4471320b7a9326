/*
 * Base Swing panel for forms: the constructor puts a GridBagLayout content panel in the center of
 * a BorderLayout. It then primes the shared constraints to cell (0,0) with horizontal fill, full
 * weights and 3/10 pixel insets, and calls the subclass's initComponents to add its fields with
 * them. actionPerformed only records the last action command.
 */
package com.elviro.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public abstract class AbstractFormPanel extends JPanel implements ActionListener
{
	protected static Logger log = LogConfig.getLogger("DefaultPanel");
	protected JPanel contentPanel = new JPanel();
	protected GridBagConstraints constraints=new GridBagConstraints();
	protected GridBagLayout gridLayout=new GridBagLayout();
	protected BorderLayout borderLayout=new BorderLayout();
	protected String lastActionCommand = "";
		
	public AbstractFormPanel() 
	{
		try 
		{
			// initLayout must run first so contentPanel and constraints are ready when
			// initComponents adds components; an exception from either is printed and construction
			// still completes.
			initLayout();
			initComponents();

		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	public abstract void initComponents();

	public void actionPerformed(ActionEvent e) 
	{
		lastActionCommand = e.getActionCommand();
	}

	public void initLayout()
	{
		setLayout(borderLayout);
		add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(gridLayout);
		
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(3,10,3,10);
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		
	}

	
}
