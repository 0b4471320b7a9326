/*
 * Swing panel that moves items between an available list and a selected list with Include and
 * Remove buttons. The two Vectors hold the data; every change hands them to the JLists with
 * setListData, and refreshLists reselects the row remembered from the last move. setSelectedItems
 * prunes the available items of anything equal to a selected one, so callers set the available
 * items first.
 */
package com.elviro.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class ListTransferPanel extends JPanel implements ActionListener {
	/**
	 * One renderer instance is shared by both lists and by every panel.
	 */
	public static final ListCellRenderer LIST_RENDERER = new DefaultListCellRenderer(); 

	private GridBagLayout layout;

	private GridBagConstraints constraints;

	private JList availableList;

	private JList selectedList;

	private JButton includeButton;

	private JButton removeButton;

	private Vector availableItems;

	private Vector selectedItems;

	/**
	 * -1 means no row to reselect; otherwise a row index clamped after the last move.
	 */
	private int lastAvailableIndex = -1;

	private int lastSelectedIndex = -1;

	private JLabel selectedLabel;

	private JLabel availableLabel;

	public ListTransferPanel() {
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		constraints.insets = new Insets(5, 5, 5, 5);
		this.setLayout(layout);
		buildUi();

	}

	private void buildUi() {
		availableLabel = new JLabel("Available");
		// setConstraints changes only grid position, span and weights, so fill, anchor and insets
		// carry over from the previous component; each block below sets what it needs before
		// adding, and the order of the blocks matters.
		ListTransferPanel.setConstraints(constraints, 0, 0, 1, 1, 0.4, 0.0);
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.SOUTHWEST;
		layout.addLayoutComponent(availableLabel, constraints);
		this.add(availableLabel);

		selectedLabel = new JLabel("Selected");
		ListTransferPanel.setConstraints(constraints, 2, 0, 1, 1, 0.4, 0.0);
		layout.addLayoutComponent(selectedLabel, constraints);
		this.add(selectedLabel);

		availableList = new JList();
		availableList.setCellRenderer(LIST_RENDERER);
		JScrollPane availablePane = new JScrollPane(availableList);
		availablePane.setPreferredSize(new Dimension(40, 150));
		ListTransferPanel.setConstraints(constraints, 0, 1, 1, 2, 1.0, 0.5);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(availablePane, constraints);
		this.add(availablePane);
		// This later preferred size replaces the 40x150 one set before the pane was added.
		availablePane.setPreferredSize(new Dimension(100, 20));

		selectedList = new JList();
		selectedList.setCellRenderer(LIST_RENDERER);
		JScrollPane selectedPane = new JScrollPane(selectedList);
		selectedPane.setPreferredSize(new Dimension(40, 150));
		ListTransferPanel.setConstraints(constraints, 2, 1, 1, 2, 1.0, 0.5);
		layout.addLayoutComponent(selectedPane, constraints);
		this.add(selectedPane);
		selectedPane.setPreferredSize(new Dimension(100, 20));

		includeButton = new JButton("Include");
		includeButton.addActionListener(this);
		ListTransferPanel.setConstraints(constraints, 1, 1, 1, 1, 0.0, 0.0);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTH;
		layout.addLayoutComponent(includeButton, constraints);
		this.add(includeButton);

		removeButton = new JButton("Remove");
		removeButton.addActionListener(this);
		ListTransferPanel.setConstraints(constraints, 1, 2, 1, 1, 0.0, 0.0);
		constraints.anchor = GridBagConstraints.SOUTH;
		layout.addLayoutComponent(removeButton, constraints);
		this.add(removeButton);

		// The Vectors must exist before refreshLists hands them to the lists.
		resetLists();
		refreshLists();
	}

	private void resetLists() {
		availableItems = new Vector();
		selectedItems = new Vector();
	}

	private void setItems(Vector items) {
		if (items == null) {
			resetLists();
			return;
		}
		availableItems = items;
		selectedItems = new Vector();
	}

	public void refreshLists() {
		availableList.setListData(availableItems);
		selectedList.setListData(selectedItems);
		if (lastAvailableIndex != -1) {
			availableList.setSelectedIndex(lastAvailableIndex);
		}
		if (lastSelectedIndex != -1) {
			selectedList.setSelectedIndex(lastSelectedIndex);
		}
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == includeButton) {
			int startIndex = availableList.getSelectedIndex();
			int[] selectedIndices = availableList.getSelectedIndices();
			int size = selectedIndices.length;
			// Indices are walked from last to first so removing an item does not shift those still
			// to move; choosing rows 1 and 3 moves row 3 then row 1, so they are appended in
			// reverse order.
			for (int i = 0; i < size; i++) {
				if (selectedIndices[size - i - 1] == -1) {
					return;
				}
				selectedItems.add(availableItems
						.get(selectedIndices[size - i - 1]));
				availableItems.removeElementAt(selectedIndices[size - i - 1]);
			}
			
			CommonUtils.formatBytes(selectedItems, null);
			
			// Keeps the selection at the old position or at the last remaining row: with 5 items,
			// moving row 4 leaves 4 and gives 3; an empty list gives -1, which refreshLists skips.
			lastAvailableIndex = startIndex < availableItems.size() - 1 ? startIndex
					: availableItems.size() - 1;
		} else if (source == removeButton) {
			int startIndex = selectedList.getSelectedIndex();
			int[] selectedIndices = selectedList.getSelectedIndices();
			int size = selectedIndices.length;
			for (int i = 0; i < size; i++) {
				if (selectedIndices[size - i - 1] == -1) {
					return;
				}
				availableItems
						.add(selectedItems.get(selectedIndices[size - i - 1]));
				selectedItems.removeElementAt(selectedIndices[size - i - 1]);
			}
			
			CommonUtils.formatBytes(availableItems, null);
			
			lastSelectedIndex = startIndex < selectedItems.size() - 1 ? startIndex
					: selectedItems.size() - 1;
		}

		refreshLists();
	}

	public static void setConstraints(GridBagConstraints gbc, int x, int y,
			int w, int h, double weightx, double weighty) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
	}

	public Vector getAvailableItems() {
		return availableItems;
	}

	/**
	 * Stores the caller's Vector itself and does not prune it against the selected items.
	 */
	public void setAvailableItems(Vector items) {
		availableItems = items;
		availableList.setListData(availableItems);
	}

	public Vector getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedLabel(String text) {
		selectedLabel.setText(text);
	}

	public void setAvailableLabel(String text) {
		availableLabel.setText(text);
	}

	/**
	 * Removes every available entry equal to any selected item, duplicates included; the row
	 * counter advances only when nothing was removed, so the item that slid into place is checked
	 * too.
	 */
	public void removeSelectedFromAvailable() {

		int size = selectedItems.size();
		for (int i = 0; i < size; i++) {
			Object elementAt = selectedItems.elementAt(i);
			if (availableItems == null) {
				return;
			}
			int availableSize = availableItems.size();
			if (availableSize == 0) {
				return;
			}
			int currentRow = 0;
			while (currentRow < availableItems.size()) {
				if (availableItems.elementAt(currentRow).equals(elementAt)) {
					availableItems.removeElementAt(currentRow);
				} else {
					currentRow++;
				}
			}
		}
		availableList.setListData(availableItems);
	}

	public void setSelectedItems(Vector items) {
		selectedItems = items;
		selectedList.setListData(selectedItems);
		// Runs after the new selection is stored so that pruning uses it.
		removeSelectedFromAvailable();
	}

	/**
	 * Passes the state to the lists and buttons, since JPanel.setEnabled does not carry it to
	 * child components.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		availableList.setEnabled(enabled);
		selectedList.setEnabled(enabled);
		includeButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
	}
}
