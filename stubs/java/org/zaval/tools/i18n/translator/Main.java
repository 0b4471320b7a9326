package org.zaval.tools.i18n.translator;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Stand-in for the outside resource-editor program that the translation panel starts by class
 * name with the module's properties files. It shows each file's keys and values in a window of its
 * own, where a value can be changed, and Save writes the file back.
 */
public class Main {

	public static void main(final String[] files) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (String file : files) {
					try {
						show(file);
					} catch (IOException e) {
						JOptionPane.showMessageDialog(null, e.toString());
					}
				}
			}
		});
	}

	private static void show(final String file) throws IOException {
		Properties texts = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			texts.load(in);
		}
		final DefaultTableModel model = new DefaultTableModel(new Object[] { "Key", "Value" }, 0) {
			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}
		};
		for (String key : new TreeSet<String>(texts.stringPropertyNames())) {
			model.addRow(new Object[] { key, texts.getProperty(key) });
		}
		final JTable table = new JTable(model);
		JButton save = new JButton("Save");
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				Properties edited = new Properties();
				for (int row = 0; row < model.getRowCount(); row++) {
					edited.setProperty((String) model.getValueAt(row, 0), (String) model.getValueAt(row, 1));
				}
				try (OutputStream out = new FileOutputStream(file)) {
					edited.store(out, null);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(table, ex.toString());
				}
			}
		});
		JFrame frame = new JFrame(file);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new JScrollPane(table), BorderLayout.CENTER);
		frame.add(save, BorderLayout.SOUTH);
		frame.setSize(600, 400);
		frame.setVisible(true);
	}
}
