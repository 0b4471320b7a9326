/*
 * A Swing control bar that pages the rows of an ObjectTableModel through a Paginator. It shows the
 * record total and the current page, and offers first, previous, next and last buttons, a
 * page-number field with a Go button, and a page-size combo filled from configuration. Every
 * action asks the Paginator for one page, puts the returned list straight into the model's rows
 * field and fires a data change. The panel listens to that same model, so each change also runs
 * refresh, which resets the Paginator, shows or hides the bar and updates labels and buttons.
 * setPageState must be called before any model event or action, because every handler reads
 * pageState.
 */
package pagination;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import com.elviro.common.CommonUtils;
import app.paging.Paginator;
import i18n.Messages;

public class PaginationPanel
  extends JPanel implements ActionListener {
  /**
   * Its rows field is replaced directly with each queried page; the panel also listens to this
   * model for changes.
   */
  private ObjectTableModel pageModel;
  /**
   * Null until setPageState is called.
   */
  private Paginator pageState;

  // Display components

  private JLabel totalLabel = new JLabel();
  private JLabel pageLabel = new JLabel();
  /**
   * Split on ':', so a value of "50:100:500" gives three choices; entries must parse as integers
   * when chosen.
   */
  private String[] pageSizes;
  private JComboBox sizeCombo;
  private JLabel summaryLabel = new JLabel(Messages.lookup("PageControl",
      "pagination.records") + " / " + Messages.lookup("PageControl",
      "pagination.page"));

  // Navigation components

  private JButton firstButton;
  private JButton prevButton;
  private JButton nextButton;
  private JButton lastButton;
  private JTextField gotoField = new JTextField(2);
  private JButton goButton;

  // I18N strings

  private static final String BUNDLE_NAME = "PageControl"; //$NON-NLS-1$
  private String totalText = Messages.lookup("PageControl", "pagination.total");
  private String recordsText = Messages.lookup("PageControl", "pagination.records");
  private String paginationText = Messages.lookup("PageControl", "pagination.pagination");
  private String firstPageText = Messages.lookup("PageControl", "pagination.firstpage");
  private String prevPageText = Messages.lookup("PageControl", "pagination.prevpage");
  private String nextPageText = Messages.lookup("PageControl", "pagination.nextpage");
  private String lastPageText = Messages.lookup("PageControl", "pagination.lastpage");
  private String goText = Messages.lookup("PageControl", "pagination.go");

  /**
   * Page sizes are loaded before buildUi, because the combo is built from them.
   */
  public PaginationPanel(ObjectTableModel pageModel) {
    super();
    this.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    this.pageModel = pageModel;
    loadPageSizes();
    buildUi();
  }

  /**
   * Any failure falls back to 100, 200 and 300, including a missing pageSizeList key, where split
   * on null throws and is caught.
   */
  private void loadPageSizes() {
    try {
      Properties properties = CommonUtils.loadProperties(
          "config/configClient.properties");
      pageSizes = properties.getProperty("pageSizeList").split(":");
    }
    catch (Exception e) {
      pageSizes = new String[3];
      pageSizes[0] = "100";
      pageSizes[1] = "200";
      pageSizes[2] = "300";
      e.printStackTrace();
    }
  }

  private void buildUi() {

    JPanel recordsPanel = new JPanel(new GridLayout(1, 1, 5, 0));
    recordsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

    recordsPanel.add(totalLabel);

    JPanel pagePanel = new JPanel(new GridLayout(1, 1, 5, 0));
    pagePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    pagePanel.add(pageLabel);

    JPanel sizePanel = new JPanel(new GridLayout(1, 2, 5, 0));
    sizePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    sizeCombo = new JComboBox(pageSizes);
    sizeCombo.addActionListener(this);
    sizeCombo.setActionCommand("size");

    sizePanel.add(sizeCombo);

    sizePanel.add(summaryLabel);

    JPanel buttonsPanel = new JPanel(new GridLayout(1, 4, 5, 0));
    buttonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    // Navigation starts disabled, and the Go field read-only, until a refresh sets their real
    // state.
    firstButton = createButton(firstPageText, "first", false);
    prevButton = createButton(prevPageText, "prev", false);
    nextButton = createButton(nextPageText, "next", false);
    lastButton = createButton(lastPageText, "last", false);
    buttonsPanel.add(firstButton);
    buttonsPanel.add(prevButton);
    buttonsPanel.add(nextButton);
    buttonsPanel.add(lastButton);

    JPanel gotoPanel = new JPanel(new GridLayout(1, 2, 5, 0));
    gotoPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    gotoField.setEditable(false);
    goButton = createButton(goText, "go", false);
    gotoPanel.add(gotoField);
    gotoPanel.add(goButton);

    // Every model change, including the ones this panel fires itself, runs refresh.
    pageModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        refresh();
      }

    });

    this.add(recordsPanel);
    this.add(pagePanel);
    this.add(sizePanel);
    this.add(buttonsPanel);
    this.add(gotoPanel);
    this.setBorder(BorderFactory.createEtchedBorder());
    // Stays hidden until refresh finds more records than fit on one page.
    this.setVisible(false);
  }

  private JButton createButton(String text, String event, boolean enabled) {
    JButton button = new JButton(text);
    button.addActionListener(this);
    button.setActionCommand(event);
    button.setEnabled(enabled);
    return button;

  }

  private void updateRecordsLabel() {
    totalLabel.setText(totalText + " " + pageState.getTotalCount() + " " +
                       recordsText);
  }

  private void updatePageLabel() {
    pageLabel.setText(paginationText + " " + pageState.getCurrentPage() + " / " +
                      pageState.getPageCount());
  }

  /**
   * Clears the Go field each time; the field and its button are usable only when there is more
   * than one page.
   */
  private void updateButtons() {
    firstButton.setEnabled(!pageState.isFirstPage());
    lastButton.setEnabled(!pageState.isLastPage());
    nextButton.setEnabled(pageState.hasNextPage());
    prevButton.setEnabled(pageState.hasPrevPage());
    gotoField.setText("");
    gotoField.setEditable(pageState.getPageCount() > 1);
    goButton.setEnabled(gotoField.isEditable());
  }

  /**
   * Resets the Paginator, shows the bar only when the total exceeds the page size, then updates
   * labels and buttons and loads the page to display.
   */
  private void refresh() {
    pageState.reset();

    // With a page size of 100, a total of 250 shows the bar and a total of 80 hides it.
    if (pageState.getTotalCount() > pageState.getPageSize()) {
      setVisible(true);
    }
    else {
      setVisible(false);
    }
    // With no records the labels and buttons keep their previous values.
    if (pageState == null || pageState.getTotalCount() <= 0) {
      return;
    }
    updateRecordsLabel();
    updatePageLabel();
    updateButtons();
    // When the current page lies beyond the page count, the last page is loaded and a data change
    // is fired.
    if (pageState.getCurrentPage() > pageState.getPageCount()) {
      pageModel.rows = pageState.queryPage(pageState.getPageCount());
      pageModel.fireTableDataChanged();

    }
    else {
      List list = pageState.queryPage(pageState.getCurrentPage());
      pageModel.rows = list;
      if (pageModel.rows.size() != list.size()) {
        pageModel.rows = list;
        pageModel.fireTableDataChanged();
      }
    }
    this.updateUI();
  }

  public void setPageState(Paginator pageState) {
    this.pageState = pageState;
  }

  /**
   * Each command loads one page into the model; the final fire triggers refresh through the model
   * listener, which updates labels and buttons.
   */
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();

    if ("first".equals(action)) {
      pageModel.rows = pageState.queryPage(1);
    }
    else if ("prev".equals(action)) {
      pageModel.rows = pageState.queryPage(pageState.getCurrentPage() - 1);
    }
    else if ("next".equals(action)) {
      pageModel.rows = pageState.queryPage(pageState.getCurrentPage() + 1);
    }
    else if ("last".equals(action)) {
      pageModel.rows = pageState.queryPage(pageState.getPageCount());
    }
    else if ("go".equals(action)) {
      // Unparsable text leaves -1000, so input such as "abc", "0" or a number above the page count
      // shows the dialog and loads nothing.
      int pageNum = -1000; // -ve means invalid
      try {
        pageNum = Integer.parseInt(gotoField.getText());
      }
      catch (Exception ex) {}
      if (pageNum < 1 || pageNum > pageState.getPageCount()) {
        JOptionPane.showMessageDialog(this,
                                      Messages.lookup("PageControl", "pagination.invalidpagenum"),
                                      Messages.lookup("PageControl", "pagination.prompt"),
                                      JOptionPane.INFORMATION_MESSAGE);
        // Returns before the final fire, so the table and labels stay as they were.
        return;
      }
      pageModel.rows = pageState.queryPage(pageNum);
    }
    else if ("size".equals(action)) {
      JComboBox cmb = (JComboBox) e.getSource();
      Object obj = cmb.getSelectedItem();
      String pageSize = (String) obj;
      // A non-numeric configured size throws NumberFormatException here; after a valid change the
      // Paginator is reset and page 1 is loaded.
      pageState.setPageSize(Integer.parseInt(pageSize));
      pageState.reset();
      pageModel.rows = pageState.queryPage(1);

    }
    pageModel.fireTableDataChanged();
  }
}
