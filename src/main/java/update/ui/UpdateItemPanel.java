/*
 * Shows one update entry, built from an UpdateEntry by setEntry, and hides its site panels until
 * the check box is ticked. Both setEntry and a click on the box go through updateSelection, which
 * shows or hides sitePanel and lays the panel out again.
 */
package update.ui;

import app.store.ServerEntry;
import app.store.UpdateEntry;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import i18n.Messages;

/**
 * One entry of the update list: a check box with its version, its description and, while it is
 * selected, one UpdateEntryPanel for each of its download sites.
 */
public class UpdateItemPanel extends JPanel
{
   JCheckBox selectBox       = new JCheckBox();
   JLabel    nameLabel       = new JLabel();
   JTextArea descriptionArea = new JTextArea();
   /**
    * Stacks one UpdateEntryPanel per download server below the description.
    */
   JPanel    sitePanel       = new JPanel(VerticalFlowLayout.instance);

   public UpdateItemPanel()
   {
      setLayout(new BorderLayout());
      JPanel top = new JPanel(new BorderLayout());
      top.add(selectBox, BorderLayout.WEST);
      top.add(nameLabel, BorderLayout.CENTER);
      add(top, BorderLayout.NORTH);
      descriptionArea.setEditable(false);
      descriptionArea.setLineWrap(true);
      descriptionArea.setWrapStyleWord(true);
      add(descriptionArea, BorderLayout.CENTER);
      add(sitePanel, BorderLayout.SOUTH);
      selectBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            updateSelection(e);
         }
      });
   }

   public void setEntry(UpdateEntry entry)
   {
      // The label reads the localized "version" text followed by the entry's version.
      nameLabel.setText(Messages.lookup("about", "version") + " " + entry.version);
      descriptionArea.setText(entry.description);
      // Site panels are added to those already in sitePanel, one per server of the entry.
      for (ServerEntry server : entry.servers)
      {
         UpdateEntryPanel site = new UpdateEntryPanel();
         site.setItem(server);
         sitePanel.add(site);
      }
      // Applies the current state of the box, so a fresh entry starts with its sites hidden.
      updateSelection(null);
   }

   void updateSelection(ActionEvent e)
   {
      sitePanel.setVisible(selectBox.isSelected());
      // revalidate is needed because showing or hiding sitePanel changes the panel's height in the
      // list.
      revalidate();
   }

   public void setDescriptionVisible(boolean visible)
   {
      descriptionArea.setVisible(visible);
   }
}
