package admin.gui;

import app.util.IntParser;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Title: Cridit for A-Proxy</p>
 * <p>Description: 采用SWING库</p>
 */
public class AboutDialog extends JDialog implements ActionListener {
    /**
     * mainPanel holds northPanel (icon plus text) at NORTH and southPanel (the button) at SOUTH,
     * while leftPanel and centerPanel sit inside northPanel.
     */
    JPanel mainPanel = new JPanel();
    JPanel northPanel = new JPanel();
    JPanel southPanel = new JPanel();
    JPanel leftPanel = new JPanel();
    JPanel centerPanel = new JPanel();
    JButton okButton = new JButton();

    //--------------------------------------------------------------------------

    JLabel iconLabel = new JLabel();
    JLabel productLabel = new JLabel();
    JLabel versionLabel = new JLabel();
    JLabel copyrightLabel = new JLabel();
    JLabel rightsLabel = new JLabel();

    //--------------------------------------------------------------------------
    // 布局管理器

    BorderLayout mainLayout = new BorderLayout();
    BorderLayout northLayout = new BorderLayout();
    FlowLayout flowLayout = new FlowLayout();
    GridLayout gridLayout = new GridLayout();

    //--------------------------------------------------------------------------
    // 静态文本数据

    String productTitle = AdminMain.title;
    String copyrightText = "Copyright (c) 2001-2004";
    String rightsText = "Example Works. All Rights Reserved";

    //--------------------------------------------------------------------------

    public AboutDialog(Frame parent) {
        super(parent);
        // 此为JDialog的事件标志设置。
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // A failure while building the layout is only printed, and pack still runs, so the dialog
        // can appear partly built.
        try {
            buildLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    private void buildLayout() throws Exception {

        iconLabel.setIcon(new ImageIcon(IntParser.resolvePath("image/bird.gif")));

        this.setTitle("About");

        //----------------------------------------------------------------------

        mainPanel.setLayout(mainLayout);
        northPanel.setLayout(northLayout);
        southPanel.setLayout(flowLayout);
        // leftPanel and southPanel share one FlowLayout instance, and each of them centres its
        // single child.
        leftPanel.setLayout(flowLayout);
        leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Four rows by one column, one cell for each text label added below.
        gridLayout.setRows(4);
        gridLayout.setColumns(1);
        productLabel.setText(productTitle);
        versionLabel.setText(AdminMain.version);
        copyrightLabel.setText(copyrightText);
        rightsLabel.setText(rightsText);
        centerPanel.setLayout(gridLayout);
        // The 60-pixel left inset keeps the text apart from the icon.
        centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
        //----------------------------------------------------------------------

        okButton.setText("Ok");
        okButton.addActionListener(this);

        //----------------------------------------------------------------------

        leftPanel.add(iconLabel, null);
        northPanel.add(leftPanel, BorderLayout.WEST);
        this.getContentPane().add(mainPanel, null);
        centerPanel.add(productLabel, null);
        centerPanel.add(versionLabel, null);
        centerPanel.add(copyrightLabel, null);
        centerPanel.add(rightsLabel, null);
        northPanel.add(centerPanel, BorderLayout.CENTER);
        southPanel.add(okButton, null);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        mainPanel.add(northPanel, BorderLayout.NORTH);
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // On a close request the dialog disposes itself before the default handling runs, so
        // closing from the window frame acts like pressing Ok.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            close();
        }
        super.processWindowEvent(e);
    }

    void close() {
        dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only okButton registers this dialog as its listener, and the source check makes any
        // other source do nothing.
        if (e.getSource() == okButton) {
            close();
        }
    }

}
