/*
 * Shows a table above a right-aligned row of optional buttons and passes button presses and double
 * clicks to a subclass. Callers set the visibility flags first and then call layoutComponents,
 * which reads the flags, adds the chosen buttons and attaches the listeners. actionPerformed and
 * the inner mouse listener turn events into command strings for onAction, except cancel, which
 * hides the window here.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import com.elviro.common.CommonUtils;

/**
 * A wraper class for base Table Panel. It shows a table with add, delete,
 * modify and cancel buttons. The add, delete and modify buttons and a
 * double click on the table are passed to onAction() as "add", "delete",
 * "modify" and "dbclick"; cancel hides the window.
 */
public abstract class TablePanel extends JPanel implements ActionListener {

	/**
	 * records if the button is shown
	 */
	private boolean showAdd = true;
	private boolean showDelete = true;
	private boolean showModify = true;
	private boolean showCancel = true;
	private JPanel buttonPanel = new JPanel();
	protected JTable table = new JTable();
	private JScrollPane scrollPane = new JScrollPane();
	private JButton addButton = new JButton("添加");
	private JButton deleteButton = new JButton("删除");
	private JButton modifyButton = new JButton("修改");
	private JButton cancelButton = new JButton("取消");
	private BorderLayout borderLayout = new BorderLayout();
	private FlowLayout flowLayout = new FlowLayout();
	private TableMouseListener mouseListener = null;

	public TablePanel() {
	}

	/**
	 * Only stores the flags; call it before layoutComponents, the only place they are read.
	 */
	public void setButtonVisibility(boolean addVisibility,
			boolean deleteVisibility, boolean modifyVisibility,
			boolean cancenVisibility) {
		showAdd = addVisibility;
		showDelete = deleteVisibility;
		showModify = modifyVisibility;
		showCancel = cancenVisibility;
	}

	public void layoutComponents() {
		this.setLayout(borderLayout);
		buttonPanel.setLayout(flowLayout);
		flowLayout.setAlignment(FlowLayout.RIGHT);
		this.add(scrollPane, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);
		// Buttons appear in the order modify, add, delete, cancel, whatever order the flags are
		// passed in.
		if (showModify)
			buttonPanel.add(modifyButton);
		if (showAdd)
			buttonPanel.add(addButton);
		if (showDelete)
			buttonPanel.add(deleteButton);
		if (showCancel)
			buttonPanel.add(cancelButton);
		scrollPane.getViewport().add(table, null);
		// Each call to layoutComponents attaches another mouse listener and another set of button
		// listeners, so calling it twice makes each click reach onAction twice.
		mouseListener = new TableMouseListener();
		table.addMouseListener(mouseListener);
		cancelButton.setActionCommand("cancel");
		addButton.setActionCommand("add");
		deleteButton.setActionCommand("delete");
		modifyButton.setActionCommand("modify");

		// Hidden buttons get listeners too, but they are never on screen to be pressed.
		cancelButton.addActionListener(this);
		addButton.addActionListener(this);
		deleteButton.addActionListener(this);
		modifyButton.addActionListener(this);
	}

	public abstract void refreshData();

	class TableMouseListener extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent evt) {
		}

		@Override
		public void mouseClicked(MouseEvent evt) {
			// Fires only when the count is exactly two: in a triple click, the second click fires
			// and the third, with count 3, does not.
			if (evt.getClickCount() == 2)
				onAction("dbclick");
		}
	}

	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		// Any other command is ignored.
		if (actionCommand.equals("cancel")) {
			CommonUtils.windowOf(this).setVisible(false);
		} else if (actionCommand.equals("add")) {
			onAction("add");
		} else if (actionCommand.equals("delete")) {
			onAction("delete");
		} else if (actionCommand.equals("modify")) {
			onAction("modify");
		}
	}

	public abstract void onAction(String actionCommand);

}
