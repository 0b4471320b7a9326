package com.elviro.common;

import static org.junit.Assert.*;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class DelegatingTableModelTest {

    @Test
    public void aTableShowsTheColumnsOfTheNewModel() {
        DelegatingTableModel delegating = new DelegatingTableModel();
        delegating.setModel(new DefaultTableModel(2, 2));
        JTable table = new JTable(delegating);

        delegating.setModel(new DefaultTableModel(5, 3));
        assertEquals(3, table.getColumnCount());
    }
}
