/*
 * Exposes a RowDataStore's column names and Object[] rows to a JTable, writing edits back to the
 * store and allowing edits only in listed columns.
 */
package com.elviro.common;

import java.util.Vector;

import pagination.RowDataStore;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Table view over a RowDataStore. Each row is an Object[] indexed by column.
 */
public class ResultTableModel extends AbstractTableModel 
{
	RowDataStore source;
	Vector editableColumns;
	public ResultTableModel(){}
	public ResultTableModel(RowDataStore source)
	{
		this.source = source;
	}
	public void setEditableColumns(Vector utilColumns)
	{
		this.editableColumns = utilColumns;
	}
	public int getColumnCount() 
	{
		return source.columnNames.size();
	}
	public int getRowCount()
	{
		return source.rows.size();
	}
	public String getColumnName(int column) 
	{
		return (String)(source.columnNames.elementAt(column));
	}
	public Object getValueAt(int row, int column) 

	{

		return ((Object[])source.rows.elementAt(row))[column];

	}
	public Class getColumnClass( int columnIndex ) 
	{
		// The class is that of the value in row 0 of the column, or Object when that value is
		// null.
		if(getValueAt(0,columnIndex)==null)	  return Object.class;
		return getValueAt(0,columnIndex).getClass();
	}
	public boolean isCellEditable( int rowIndex, int columnIndex )
	{
		// editableColumns holds Integer column indexes; when it is null no cell is editable, and
		// the row is never checked.
		if(editableColumns==null) return false;
		for(int i=0; i< editableColumns.size();i++)
		{
			if(columnIndex==((Integer)editableColumns.elementAt(i)).intValue()) 
			return true;
		}
		return false;
	}
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		source.setCell(rowIndex, columnIndex, value);
		// The event covers only the edited cell, rowIndex to rowIndex in columnIndex.
		this.fireTableChanged(new TableModelEvent(this,rowIndex, rowIndex, columnIndex));
	}

}
