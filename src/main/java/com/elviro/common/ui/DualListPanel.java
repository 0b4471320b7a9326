/*
 * Panel with two lists, available and selected, and Include/Remove buttons that move the
 * highlighted items between them. Both JLists show the panel's own Vectors. actionPerformed moves
 * items between those Vectors and sorts the receiving one with CommonUtils.sortVector. It then
 * remembers a row to highlight in the list the items left, and refreshLists pushes the Vectors
 * back into the JLists. The getters return the live Vectors the panel keeps changing.
 */
package com.elviro.common.ui;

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

import com.elviro.common.CommonUtils;

public class DualListPanel extends JPanel implements ActionListener {
	/**
	 * One renderer instance shared by both lists and by any other code using this constant.
	 */
	public final static ListCellRenderer listRenderer = new DefaultListCellRenderer();
	
	// Layout stuff
	private GridBagLayout layout;
	/**
	 * Reused for every component. GridBagLayout keeps its own copy for each component, but fill
	 * and anchor set for one component carry over to the next unless set again.
	 */
	private GridBagConstraints constraints;
	 
	private JList availableList;
	private JList selectedList;
	 
	private JButton includeButton;
	private JButton removeButton;
	 
	private Vector availableItems;
	private Vector selectedItems;
		 
	/**
	 * Indices reapplied by refreshLists; -1 leaves that list without a selection.
	 */
	private int availableSelectedIndex = -1;
	private int selectedSelectedIndex = -1;
	 
	public DualListPanel() {
		 layout = new GridBagLayout();
		 constraints = new GridBagConstraints();
		 constraints.insets = new Insets(5,5,5,5);
		 setLayout(layout);
		 buildLayout();
	}
	 
	private void buildLayout() {
		// Add the labels
		JLabel availableLabel = new JLabel("Available");
		// Grid: labels in row 0 at columns 0 and 2, lists spanning rows 1-2 in the same columns,
		// and the buttons in column 1, Include in row 1 and Remove in row 2.
		setConstraints(constraints, 0, 0, 1, 1, 0.4, 0.0);
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.SOUTHWEST;
		layout.addLayoutComponent( availableLabel, constraints );
		// add without constraints leaves the constraints registered just above in place.
		add( availableLabel );
		JLabel selectedLabel = new JLabel( "Selected" );
		// Keeps fill NONE and anchor SOUTHWEST from the label before.
		setConstraints(constraints, 2, 0, 1, 1, 0.4, 0.0);
		layout.addLayoutComponent( selectedLabel, constraints );
		add( selectedLabel );
		// Add the components
		availableList = new JList();
		availableList.setCellRenderer( listRenderer );
		JScrollPane availablePane = new JScrollPane( availableList );
		availablePane.setPreferredSize(new Dimension(40,150));
		setConstraints(constraints, 0, 1, 1, 2, 1.0, 0.5);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent( availablePane, constraints );
		add( availablePane );
		// This later call replaces the 40x150 preferred size set above, so the layout works with
		// 100x20.
		availablePane.setPreferredSize(new Dimension(100,20));
		selectedList = new JList();
		selectedList.setCellRenderer( listRenderer );
		JScrollPane selectedPane = new JScrollPane( selectedList );
		selectedPane.setPreferredSize(new Dimension(40,150));
		setConstraints(constraints, 2, 1, 1, 2, 1.0, 0.5);
		// Keeps fill BOTH and anchor CENTER from the available pane.
		layout.addLayoutComponent( selectedPane, constraints );
		add( selectedPane );
		selectedPane.setPreferredSize(new Dimension(100,20));
		// Add the include button
		includeButton = new JButton( "Include" );
		includeButton.addActionListener( this );
		setConstraints(constraints, 1, 1, 1, 1, 0.0, 0.0);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTH;
		layout.addLayoutComponent( includeButton, constraints );
		add( includeButton );
		// Add the remove button
		removeButton = new JButton( "Remove" );
		removeButton.addActionListener( this );
		setConstraints(constraints, 1, 2, 1, 1, 0.0, 0.0);
		// fill stays HORIZONTAL from the Include button.
		constraints.anchor = GridBagConstraints.SOUTH;
		layout.addLayoutComponent( removeButton, constraints );
		add( removeButton );// Initialize the model
		// The Vectors must exist before refreshLists hands them to the JLists.
		initModels();
		refreshLists();
	}
	 
	/**
	* Set the default models for the lists
	*/
	private void initModels() {
		availableItems = new Vector();
		selectedItems = new Vector();
	}
	 
	/**
	 * A null argument resets both Vectors to empty; otherwise the given Vector becomes the
	 * available list and the selected list is emptied.
	 */
	private void setModels(Vector available) {
		if (available == null) {
			initModels();
		} else {
			availableItems = available;
			selectedItems = new Vector();
		}
	}
	 
	/**
	* Refresh the values in the list boxes
	*/
	public void refreshLists() {
		availableList.setListData(availableItems);
		selectedList.setListData(selectedItems);

		// Stored indices are reapplied after the data is set, because setting new list data clears
		// the old selection.
		if(availableSelectedIndex != -1)
			availableList.setSelectedIndex(availableSelectedIndex);
		if(selectedSelectedIndex != -1)
			selectedList.setSelectedIndex(selectedSelectedIndex);
	}

	public void actionPerformed( ActionEvent e ) {
		Object source = e.getSource();

		if( source.equals( includeButton ) ) {
			// getSelectedIndex gives the lowest selected index, or -1 when nothing is selected; it
			// decides which row stays highlighted afterwards.
			int index = availableList.getSelectedIndex();
			int[] selectedIndices = availableList.getSelectedIndices();

			// Walks the ascending selected indices from the last one down, so each removal leaves
			// the indices still to do valid. For [1, 3], item 3 moves first, then item 1; going
			// upward, removing 1 would shift the old item 3 to index 2.
			int max = selectedIndices.length;
			for(int i=0; i<max; i++) {
				if(selectedIndices[max - i - 1] == -1)
					return;
				selectedItems.add( availableItems.get( selectedIndices[max - i - 1] ) );
				availableItems.removeElementAt( selectedIndices[max - i - 1] );
			}
			// Only the receiving Vector is sorted; the source keeps its order.
			CommonUtils.sortVector(selectedItems);
			// Keeps the highlight on the same row, clamped to the last remaining item: index 2
			// with 2 items left gives 1, and an emptied list gives -1, which refreshLists skips.
			availableSelectedIndex = index < availableItems.size() - 1 ? index :
			availableItems.size() - 1;

		} else if( source.equals( removeButton ) ) {
			int index = selectedList.getSelectedIndex();
			int[] selectedIndices = selectedList.getSelectedIndices();

			int max = selectedIndices.length;
			for(int i=0; i<max; i++) {
				if(selectedIndices[max - i - 1] == -1)
					return;
				availableItems.add( selectedItems.get( selectedIndices[max - i - 1] ) );
				selectedItems.removeElementAt( selectedIndices[max - i - 1] );
			}
			CommonUtils.sortVector(availableItems);
			selectedSelectedIndex = index < selectedItems.size() - 1 ? index :
			selectedItems.size() - 1;
		}

		refreshLists();
	}

	/**
	 * Copies position, span and weights onto c; fill, anchor and insets keep whatever values they
	 * already had.
	 */
	public static void setConstraints(GridBagConstraints c,
							int gridx, int gridy,
							int gridwidth, int gridheight,
							double weightx, double weighty) {
		c.gridx = gridx;
        c.gridy = gridy;
        c.gridwidth = gridwidth;
        c.gridheight = gridheight;
        c.weightx = weightx;
        c.weighty = weighty;
	}

	/**
	 * Returns the live Vector, so the caller sees, and can change, the data the panel itself uses.
	 */
	public Vector getAvailableItems() {
		return availableItems;
	}

	/**
	 * Replaces the displayed data but not the stored selection indices, which the next
	 * refreshLists applies to the new contents.
	 */
	public void setAvailableItems(Vector vector) {
		availableItems = vector;
		availableList.setListData(availableItems);
	}

	public Vector getSelectedItems() {
		return selectedItems;
	}

	public void setSelectedItems(Vector vector) {
		this.selectedItems = vector;
		selectedList.setListData(selectedItems);
	}

}
