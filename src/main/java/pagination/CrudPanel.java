/*
 * Abstract toolbar for a table backed by an ObjectTableModel, with refresh, add, delete and modify
 * buttons plus mouse handling on the table. Button clicks go through actionPerformed, which
 * records the command, dispatches to the matching handler and then redraws while keeping the
 * selection. A double click runs onModify, and a press with modifier bit 4 set can show a popup.
 * Subclasses supply onAdd and onModify, may replace onRefresh, and may fill popupMenu in
 * beforePopup.
 */
package pagination;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import app.logging.LogConfig;
import i18n.Messages;

import org.apache.log4j.Logger;

public abstract class CrudPanel extends JPanel implements ActionListener {

    protected ObjectTableModel model;
    protected JTable table = null;

    protected JButton refreshButton = new JButton(Messages.lookup("refresh"));
    protected JButton addButton = new JButton(Messages.lookup("add"));
    protected JButton deleteButton = new JButton(Messages.lookup("delete"));
    protected JButton modifyButton = new JButton(Messages.lookup("modify"));

    protected String lastCommand = "";

    protected JPopupMenu popupMenu = null;

    private static Logger logger = LogConfig.getLogger(CrudPanel.class);

    public CrudPanel(JTable jtable) {
        table = jtable;
        // The table's model must be an ObjectTableModel, otherwise this cast throws
        // ClassCastException.
        model = (ObjectTableModel) jtable.getModel();
        jtable.getModel();
        initLayout();
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                handleMouseClicked(event);
            }

            public void mousePressed(MouseEvent event) {
                handleMousePressed(event);
            }
        });
    }

    /**
     * The action commands set here are the same strings that actionPerformed compares and
     * setButtonVisible accepts.
     */
    public void initLayout() {
        setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        refreshButton.addActionListener(this);
        refreshButton.setActionCommand("refresh");
        addButton.addActionListener(this);
        addButton.setActionCommand("add");
        deleteButton.addActionListener(this);
        deleteButton.setActionCommand("delete");
        modifyButton.addActionListener(this);
        modifyButton.setActionCommand("modify");
        add(refreshButton);
        add(addButton);
        add(deleteButton);
        add(modifyButton);
    }

    /**
     * Unknown names are ignored, and a null name throws NullPointerException.
     */
    public void setButtonVisible(String button, boolean visible) {
        if (button.equals("add")) {
            addButton.setVisible(visible);
        } else if (button.equals("modify")) {
            modifyButton.setVisible(visible);
        } else if (button.equals("delete")) {
            deleteButton.setVisible(visible);
        } else if (button.equals("refresh")) {
            refreshButton.setVisible(visible);
        }
    }

    protected void beforePopup() {
    }

    void handleMousePressed(MouseEvent mouseevent) {
        // Returns unless the modifier bit with value 4 is set, so other presses never change the
        // selection or open the popup.
        if ((mouseevent.getModifiers() & 4) == 0) {
            return;
        }
        Point point = mouseevent.getPoint();
        int i = table.rowAtPoint(point);
        int j = table.columnAtPoint(point);
        // A plain press on a cell selects just that cell before the popup. With Ctrl or Shift
        // held, or outside any cell, the selection is left alone.
        if (!mouseevent.isControlDown() & !mouseevent.isShiftDown() & i != -1 & j != -1) {
            table.changeSelection(i, j, mouseevent.isControlDown(),
                    mouseevent.isShiftDown());
        }
        // Runs before the null check so that a subclass can create or update popupMenu here.
        beforePopup();
        if (popupMenu != null) {
            popupMenu.show(mouseevent.getComponent(), mouseevent.getX(),
                    mouseevent.getY());
        }
    }

    void handleMouseClicked(MouseEvent mouseevent) {
        try {
            // Only a double click without the meta flag triggers modify; exceptions from onModify
            // are printed, not propagated.
            if (mouseevent.getClickCount() != 2 || mouseevent.isMetaDown()) {
                return;
            }
            onModify();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public abstract void onAdd();

    public abstract void onModify();

    public void deleteSelected() {
        try {
            int[] selectedRows = table.getSelectedRows();
            if (selectedRows.length <= 0) {
                return;
            }
            for (int i = 0; i < selectedRows.length; i++) {
                model.getRow(selectedRows[i]);
            }
            // Removes rows from the highest selected index down, because JTable returns indices in
            // ascending order and removing a lower row first would shift the later ones. For
            // example, selection [1, 3] removes row 3 and then row 1. No model event fires here;
            // the caller's refresh does that.
            for (int j = selectedRows.length; j > 0; j--) {
                model.removeRow(selectedRows[j - 1]);
            }
        } catch (Exception exception) {
            logger.error(exception, exception);
        }
    }

    public void onRefresh() {
        if (logger.isDebugEnabled()) {
            logger.debug("do refresh");
        }
    }

    /**
     * Fires a full data change, which clears the table's selection, then reselects each saved
     * index still inside the table. Example: with 7 rows and rows 2 and 5 selected, deleting both
     * leaves 5 rows, so row 2 is reselected and index 5 is dropped.
     */
    protected void refreshSelection() {
        int[] selectedRows = table.getSelectedRows();
        model.fireTableDataChanged();
        for (int i : selectedRows) {
            if (i < table.getRowCount()) {
                table.addRowSelectionInterval(i, i);
            }
        }
    }

    public void actionPerformed(ActionEvent actionevent) {
        lastCommand = actionevent.getActionCommand();
        if (lastCommand.equals("add")) {
            onAdd();
        } else if (lastCommand.equals("delete")) {
            deleteSelected();
        } else if (lastCommand.equals("modify")) {
            onModify();
        } else if (lastCommand.equals("refresh")) {
            onRefresh();
        }
        // Runs after every command, unknown ones included, so rows removed by deleteSelected reach
        // the table.
        refreshSelection();
    }

    /**
     * Returns the row at the lowest selected index, or null when nothing is selected. The view
     * index is passed straight to the model.
     */
    public Object getSelectedRow() {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length <= 0) {
            return null;
        }
        return model.getRow(selectedRows[0]);
    }

    /**
     * Returns null, not an empty list, when nothing is selected; otherwise it returns the row
     * objects in ascending index order.
     */
    public List<Object> getSelectedRows() {
    	Object obj = null;
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length <= 0) {
            return null;
        }
        List<Object> list = new ArrayList<Object>();
        for(int i : selectedRows){
        	list.add(model.getRow(i));
        }
        return list;
    }
}
