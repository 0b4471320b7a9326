/*
 * Base panel for label-and-field forms. buildPanel puts contentPanel in the centre of a
 * BorderLayout and resets the shared GridBagConstraints. Each addRow call then places a label in
 * column 0 and its field in column 1 on the next row. buildPanel must run before addRow, since it
 * sets the grid layout and the starting row. The constraints object is shared, so a subclass that
 * changes it affects every later row. actionPerformed only stores the last action command in a
 * protected field.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class FormPanel extends JPanel implements ActionListener, ArpPacket {
	protected Logger logger = LogConfig.getLogger(FormPanel.class);

	protected JPanel contentPanel = new JPanel();

	protected GridBagConstraints constraints = new GridBagConstraints();

	protected GridBagLayout gridLayout = new GridBagLayout();

	protected BorderLayout borderLayout = new BorderLayout();

	protected String actionCommand = "";

	/**
	 * Insets value for this object
	 */
	protected Insets insets = new Insets(3, 10, 3, 10);

	/**
	 * To initiate of the panel
	 */
	public void initData() {
	}

	/**
	 * The string will be empty until an action is performed
	 */
	public void actionPerformed(ActionEvent e) {
		actionCommand = e.getActionCommand();
	}
	
    /**
     * Sets the FormPanel layout and the default grid bag
     * constraints for contentPanel
     */
    public void buildPanel() {
        this.setLayout(borderLayout);
        this.add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(gridLayout);
        // GC initialization
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Every cell gets 3 pixels above and below and 10 pixels at each side from the shared
        // insets.
        constraints.insets = insets;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        // A weightx of 1.0 lets the columns share extra width, while a weighty of 0 keeps the rows
        // at their preferred height.
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
    }  

    /**
     * Adds a row of a label and its field to contentPanel, below the rows before it
     */
    protected void addRow(String label, java.awt.Component field) {
        constraints.gridx = 0;
        contentPanel.add(new javax.swing.JLabel(label), constraints);
        constraints.gridx++;
        contentPanel.add(field, constraints);
        constraints.gridy++;
    }
}
