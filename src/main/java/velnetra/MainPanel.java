/*
 * Builds the top-level panel as a split pane whose left side holds the shared PeerListPanel and
 * whose right side starts empty, plus a test tab built on first request.
 */
package velnetra;

import app.tabs.ButtonGridPanel;
import app.tabs.TabItem;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class MainPanel extends JPanel {
    private static MainPanel instance = null;

    private ButtonGridPanel testView = null;

    public static MainPanel getInstance() {
        if (instance == null) {
            // The panel is built on the first getInstance call and reused after that; the
            // constructor is public, so direct new calls create extra panels this field does not
            // track.
            instance = new MainPanel();
        }
        return instance;
    }

    public MainPanel() {
        setLayout(new BorderLayout());
        JSplitPane splitPanel = new JSplitPane();
        
        splitPanel.setLeftComponent(PeerListPanel.getInstance());
        PeerInfoPanel.getInstance();//make singleton loaded.
        splitPanel.setRightComponent(null);
        add(splitPanel, BorderLayout.CENTER);
        splitPanel.setDividerLocation(399);
        splitPanel.setDividerSize(10);
    }

    public TabItem getTestView() {
        if (testView == null) {
            testView = new ButtonGridPanel();
            testView.addButton(new JButton("test"), this);
        }
        return testView;
    }
}
