/*
 * Builds a settings form for an FTP proxy service. The form has a port field for the service and a
 * choice between going direct and going through a cascaded proxy, with server address and port
 * fields for the cascaded case. initComponents places every child by absolute pixel bounds inside
 * contentPanel and puts both radio buttons in one ButtonGroup. Each radio's change listener calls
 * updateFieldStates, which enables the cascade fields only while the direct option is not
 * selected.
 */
package proxy.ui;

import app.fenbenia.Ipv4AddressFieldAdapter;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FtpProxyPanel extends JPanel {
  BorderLayout layout = new BorderLayout();
  JTextField proxyPortField = new JTextField();
  JLabel portLabel = new JLabel();
  JPanel contentPanel = new JPanel();
  JTextField ftpPortField = new JTextField();
  Ipv4AddressFieldAdapter serverField = new Ipv4AddressFieldAdapter();
  JRadioButton cascadeRadio = new JRadioButton();
  JRadioButton directRadio = new JRadioButton();
  JLabel serverLabel = new JLabel();
  JLabel proxyPortLabel = new JLabel();
  ButtonGroup radioGroup = new ButtonGroup();

  /**
   * If initComponents throws, the trace is printed and construction still returns, leaving only
   * the components added up to that point.
   */
  public FtpProxyPanel() {
    try {
      initComponents();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  void initComponents() throws Exception {
    // With no layout manager, each child needs explicit bounds; a child added without setBounds
    // has zero size and does not show.
    contentPanel.setLayout(null);
    portLabel.setBounds(new Rectangle(41, 21, 41, 18));
    portLabel.setText("Port");
    portLabel.setToolTipText("");
    proxyPortField.setBounds(new Rectangle(98, 159, 129, 22));
    proxyPortField.setToolTipText("Port of cascaded proxy server");
    this.setLayout(layout);
    ftpPortField.setToolTipText("Port of Ftp proxy service");
    ftpPortField.setBounds(new Rectangle(86, 13, 63, 22));
    serverField.setToolTipText("IP of cascaded server ");
    serverField.setBounds(new Rectangle(98, 130, 128, 22));
    cascadeRadio.setBounds(new Rectangle(37, 81, 244, 26));
    // A ChangeListener fires on every button model change (rollover, press, arm), not only on
    // selection, so this handler runs often; updateFieldStates only rereads the selection, so
    // repeated calls are harmless.
    cascadeRadio.addChangeListener(new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            onCascadeChanged(e);
          }
        });
    cascadeRadio.setText("Through cascaded proxy server");
    directRadio.setSelected(true);
    directRadio.setText("Direct  to internet");
    directRadio.setBounds(new Rectangle(40, 50, 264, 26));
    directRadio.addChangeListener(new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            onDirectChanged(e);
          }
        });
    // Grouping makes selecting one radio deselect the other, so a single click fires both buttons'
    // listeners.
    this.radioGroup.add(cascadeRadio);
    this.radioGroup.add(directRadio);
    serverLabel.setToolTipText("");
    serverLabel.setText("Server");
    serverLabel.setBounds(new Rectangle(35, 131, 41, 18));
    proxyPortLabel.setToolTipText("");
    proxyPortLabel.setText("Port");
    proxyPortLabel.setBounds(new Rectangle(36, 156, 41, 18));
    contentPanel.add(portLabel, null);
    contentPanel.add(ftpPortField, null);
    contentPanel.add(directRadio, null);
    contentPanel.add(cascadeRadio, null);
    contentPanel.add(serverLabel, null);
    contentPanel.add(serverField, null);
    contentPanel.add(proxyPortLabel, null);
    contentPanel.add(proxyPortField, null);
    this.add(contentPanel, BorderLayout.CENTER);
  }

  /**
   * Example: clicking the cascade radio deselects direct, isSelected returns false, and both the
   * server field and the cascaded port field become editable. The FTP service port field is never
   * changed here.
   */
  private void updateFieldStates() {
    if (directRadio.isSelected()) {
      proxyPortField.setEnabled(false);
      serverField.setEnabled(false);
    }
    else {
      proxyPortField.setEnabled(true);
      serverField.setEnabled(true);
    }
  }

  void onDirectChanged(ChangeEvent e) {
    updateFieldStates();
  }

  void onCascadeChanged(ChangeEvent e) {
    updateFieldStates();
  }
}
