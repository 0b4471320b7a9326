/*
 * A split view with a JOutlookBar of tabs in a scrollable left pane and a swappable component on
 * the right. Adding a tab inserts the TabItem into the bar and then hands this panel to it via
 * addTo. Tab contents later use that reference to call setContent and fill the right pane. main
 * builds three demo tabs inside a dialog.
 */
package app.tabs;

import com.elviro.common.ui.BaseDialog;
import com.l2fprod.common.swing.JOutlookBar;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * A simple panel to demo JoutlookBar with Different kind of components Put in
 * the JOutlookbar
 */

public class OutlookPanel extends JPanel {

	private JSplitPane splitPane = new JSplitPane();
	private JOutlookBar outlookBar = new JOutlookBar();

	public OutlookPanel() {
		setLayout(new BorderLayout());
		splitPane.setDividerLocation(200);
		splitPane.setOneTouchExpandable(true);
		add(splitPane, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane(outlookBar);
		scrollPane.setAutoscrolls(true);
		splitPane.setLeftComponent(scrollPane);
	}

	public void addTab(String title, TabItem component) {
		addTabWithIcon(title, null, component);
	}

	public void addTab(String title, Icon icon, TabItem component) {
		addTabWithIcon(title, icon, component);
	}

	public void addTabWithIcon(String title, Icon icon, TabItem component) {
		// The cast requires every TabItem passed here to also be a JComponent; otherwise a
		// ClassCastException is thrown before addTo runs.
		outlookBar.addTab(title, icon, (JComponent) component);
		component.addTo(this);
	}

	public void setContent(Component content) {
		splitPane.setRightComponent(content);
	}

	/**
	 * Main method to launch this demo
	 */
	public static void main(String[] args) {
		OutlookPanel otlk = new OutlookPanel();
		otlk.addTab("1", new ButtonTabPanel());
		otlk.addTab("2", new ButtonTabPanel());
		otlk.addTab("3", new ButtonTabPanel());

		BaseDialog dialog = new BaseDialog(otlk);
		dialog.setSize(600, 200);
		dialog.setExitOnClose(true);
		dialog.setVisible(true);
	}

}
