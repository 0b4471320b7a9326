package update.ui;

import app.logging.LogConfig;

import com.elviro.common.ui.FormPanel;
import com.elviro.common.ui.FileDialogs;
import com.elviro.update.UpdateNotifier;
import com.elviro.update.type.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import app.core.AppPaths;
import app.core.Launcher;
import app.core.UpdateFilter;

import app.store.PersistentMap;
import app.store.ServerEntry;
import app.store.UpdateEntry;
import app.store.UpdateList;

import i18n.Messages;

import org.apache.log4j.Logger;

public class UpdatePanel extends FormPanel
{
   static private UpdatePanel        instance = null;
   static private Logger             logger   = LogConfig.getLogger(UpdatePanel.class);
   BorderLayout                      buttonLayout     = new BorderLayout();
   BorderLayout                      listLayout       = new BorderLayout();
   private JButton                   uninstallButton  = new JButton();
   private JButton                   checkButton      = new JButton(Messages.lookup("update", "checkUpdate"));
   private JButton                   manualButton     = new JButton(Messages.lookup("update", "updateManually"));
   JCheckBox                         showAllBox       = new JCheckBox();
   JCheckBox                         showDescriptionsBox = new JCheckBox();
   GridBagLayout                     topLayout        = new GridBagLayout();
   GridBagLayout                     gridLayout2      = new GridBagLayout();
   UpdateList                        updateList;
   private JPanel                    topPanel         = new JPanel();
   JPanel                            listPanel        = new JPanel();
   JLabel                            upgradedLabel    = new JLabel();
   JLabel                            statusLabel      = new JLabel();
   MouseAdapter                      emptyMouseListener  = new MouseAdapter()
                                       {
                                          @Override
                                          public void mouseClicked(MouseEvent e)
                                          {
                                          }
                                       };
   ArrayList<UpdateItemPanel>        currentItems     = new ArrayList<UpdateItemPanel>();
   JPanel                            priorPanel       = new JPanel();
   JPanel                            iconPanel        = new JPanel();
   JPanel                            itemPanel        = new JPanel();
   JPanel                            buttonPanel      = new JPanel();
   JScrollPane                       descriptionScroll   = new JScrollPane();
   JScrollPane                       itemScroll       = new JScrollPane();
   JTextArea                         descriptionArea     = new JTextArea();
   public File                       installDir       = null;
   JPanel                            panel            = this;
   private String                    currentVersion      = "?.?.?.?";
   private URL[]                     updateUrls       = null;
   VerticalFlowLayout                verticalLayout   = VerticalFlowLayout.instance;

   static public UpdatePanel getInstance()
   {
      if (instance == null)
         instance = new UpdatePanel();
      return instance;
   }

   private UpdatePanel()
   {
      try
      {
         buildPanel();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public void refresh()
   {
      loadUpdates(updateUrls, installDir);
   }

   public void loadUpdates(final URL[] urls, final File dir)
   {
      installDir = dir;
      updateUrls = urls;

      final String versionText;
      try
      {
         versionText = new Version(installDir).version;
      } catch (Exception e)
      {
         String s = "Can't get version information from path(" + installDir.getAbsolutePath() + ")";
         logger.error(s);
         UpdateProgressPanel.getInstance().appendMessage(s);
         return;
      }
      showUpgradeStatus(installDir);
      new Thread()
      {
         @Override
         public void run()
         {
            try
            {
               final UpdatePanel panel = UpdatePanel.getInstance();
               instance = panel;
               panel.setCurrentVersion(versionText);
               UpdateList list = null;
               // use the first update list that can be read
               for (int i = 0; i < urls.length; i++)
               {
                  if (logger.isDebugEnabled())
                     logger.debug("Reading configuration from " + urls[i]+ "  ...");

                  InputStream in = null;
                  try
                  {
                     in = urls[i].openStream();
                     if (in == null)
                        logger.warn("Open update list file error!");

                     list = UpdateList.read(in);
                     break;
                  } catch (Exception e)
                  {

                  } finally
                  {
                     if (in != null)
                        in.close();
                  }
               }
               if (list == null)
                  throw new Exception("Cann't access update server, please check your network");

               list.normalize();
               final UpdateList found = list;
               // Swing components change on the event thread, one list at a time.
               SwingUtilities.invokeAndWait(new Runnable()
               {
                  public void run()
                  {
                     panel.setUpdateList(found);
                  }
               });
            } catch (Exception e)
            {
               UpdateProgressPanel.getInstance().appendMessage("\nException: " + e.getMessage() + ".\nPlease try update later.");
            } finally
            {
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     instance.updateUI();
                  }
               });
            }
         }
      }.start();
   }

   private boolean isUpgraded(File dir)
   {
     try
     {
   
        File upgradeDir = new File(dir, "autooutdate");
        Version vi = new Version(dir);
        String comp = null;
        if (upgradeDir.exists())
        {
           try
           {
              comp = vi.getCleanName() + "_to_";
           } catch (Exception e)
           {
              return false;
           }
           File[] names = upgradeDir.listFiles();
           for (int i = 0; i < names.length; i++)
           {
              String name = names[i].getName();
              if (name.startsWith(comp) && name.endsWith(".jar"))
              {
                 upgradedLabel.setText("You have previously upgraded to " + vi);
                 return true;
              }
           }
        }
     } catch (Exception ex)
     {
      // handled with return
     }
     return false;
   }

   void addUpdateItem(ServerEntry entry)
   {
      try
      {
         ImageIcon icon;
         if (entry.homeUrl != null)
            icon = new ImageIcon(entry.homeUrl);
         else
            icon = new ImageIcon("cLogo.png");
         IconLabel label = new IconLabel();
         label.setIcon(icon);
         label.setToolTipText(entry.label);
         if (entry.enabled)
            label.linkText = entry.url.toExternalForm();
         else
            label.linkText = entry.url.getHost();
         label.addMouseListener(new MouseAdapter()
         {
            @Override
            public void mouseClicked(MouseEvent e)
            {
               // copy the link text to the clipboard
               IconLabel label = (IconLabel) e.getComponent();
               JTextArea field = new JTextArea(label.linkText);
               field.selectAll();
               field.copy();
            }

         });
         if (priorPanel.getComponentCount() < iconPanel.getComponentCount())
         {
            priorPanel.add(label);
         } else
         {
            iconPanel.add(label);
         }

      } catch (Exception e)
      {
      }
   }

   private class IconLabel extends JLabel
   {
      String linkText;

      IconLabel()
      {
         addMouseListener(emptyMouseListener);
      }

   }

   void uninstall(ActionEvent e)
   {
      File dir = UpdatePanel.instance.installDir;
      File uninstaller = new File(AppPaths.getDataDir());
      String[] args =
      {
         "-u", dir.getAbsolutePath()
      };
      Launcher.launch(args);
   }

   void toggleShowAll(ActionEvent e)
   {
      boolean showAll = showAllBox.isSelected();
      for (int i = 0; i < itemPanel.getComponentCount(); i++)
      {
         Component c = itemPanel.getComponent(i);
         if (c instanceof UpdateItemPanel)
         {
            UpdateItemPanel item = (UpdateItemPanel) c;
            item.setVisible(currentItems.contains(item) || showAll);
         }
      }
   }

   void toggleDescriptions(ActionEvent e)
   {
      boolean state = showDescriptionsBox.isSelected();
      for (int i = 0; i < itemPanel.getComponentCount(); i++)
      {
         Component c = itemPanel.getComponent(i);
         if (c instanceof UpdateItemPanel)
         {
            UpdateItemPanel item = (UpdateItemPanel) c;
            item.setDescriptionVisible(state);
         }
      }
   }

   void showUpgradeStatus(File installDir)
   {
      boolean upgraded = isUpgraded(installDir);
      buttonPanel.setVisible(upgraded);
   }

   @Override
   public void buildPanel()
   {
      super.buildPanel();
      priorPanel.setLayout(VerticalFlowLayout.instance);
      iconPanel.setLayout(VerticalFlowLayout.instance);

      statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
      statusLabel.setText("");

      showAllBox.setText("Show all updates");
      showAllBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            toggleShowAll(e);
         }
      });
      descriptionArea.setMaximumSize(new Dimension(1000000, 100));
      descriptionArea.setEditable(false);
      descriptionArea.setText("");
      descriptionArea.setLineWrap(true);
      descriptionArea.setWrapStyleWord(true);
      listPanel.setLayout(listLayout);
      itemPanel.setLayout(VerticalFlowLayout.instance);
      showDescriptionsBox.setSelected(true);
      showDescriptionsBox.setText("Show descriptions");
      showDescriptionsBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            toggleDescriptions(e);
         }
      });
      iconPanel.setPreferredSize(new Dimension(125, 100));
      upgradedLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      upgradedLabel.setText("");
      uninstallButton.setMargin(new Insets(2, 2, 2, 2));
      uninstallButton.setText("Uninstall");
      uninstallButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            uninstall(e);
         }
      });
      buttonPanel.setLayout(buttonLayout);
      buttonLayout.setHgap(5);
      checkButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (updateUrls != null)
               loadUpdates(updateUrls, installDir);
         }
      });
      manualButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {

            String filename = FileDialogs.showDialog(0, ".up", null, Messages.lookup("update", "updateManually"));

            if (filename == null) return;

            if (filename.endsWith(".up"))
            {
               int confirm = JOptionPane.showConfirmDialog(null, Messages.lookup("update", "doYouWantToUpdatePackage"), Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION);
               if (confirm == JOptionPane.YES_OPTION)
               {
                  String[] args =
                  {
                     ".", filename
                  };
                  Launcher.waitForExit = false;
                  Launcher.launch(args);
               }
            }
         }
      });

      buttonPanel.add(upgradedLabel, BorderLayout.CENTER);
      buttonPanel.add(uninstallButton, BorderLayout.EAST);

      descriptionScroll.getViewport().add(descriptionArea, null);
      listPanel.add(itemScroll, BorderLayout.CENTER);
      listPanel.add(iconPanel, BorderLayout.EAST);
      itemScroll.getViewport().add(itemPanel);

      constraints.fill = GridBagConstraints.BOTH;
      constraints.weighty = 0.0f;
      topPanel.setLayout(topLayout);
      topPanel.add(statusLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      topPanel.add(manualButton, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      topPanel.add(checkButton, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      topPanel.add(showAllBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      topPanel.add(showDescriptionsBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      contentPanel.add(topPanel, constraints);

      constraints.gridx = 0;
      constraints.gridy++;

      constraints.weighty = 1.0f;
      contentPanel.add(descriptionScroll, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 2.0f;
      contentPanel.add(listPanel, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 0.3;
      contentPanel.add(UpdateProgressPanel.getInstance(), constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 0.0;
      contentPanel.add(buttonPanel, constraints);
   }

   public void setUpdateList(UpdateList list)
   {
      itemPanel.removeAll();
      iconPanel.removeAll();
      currentItems.clear();

      updateList = list;
      descriptionArea.setText(updateList.description);

      String availableVersion = "";
      Iterator<UpdateEntry> i = updateList.items.iterator();
      while (i.hasNext())
      {
         UpdateEntry entry = i.next();
         UpdateItemPanel panel = new UpdateItemPanel();
         panel.setEntry(entry);
         boolean applicable = UpdateFilter.isApplicable(entry, currentVersion);
         if (applicable)
         {
            panel.nameLabel.setForeground(Color.blue);
            panel.selectBox.setSelected(true);
            panel.updateSelection(null);
            currentItems.add(panel);
            availableVersion = entry.version;
          } else
         {
            itemPanel.add(panel);
         }
      }

      if (currentItems.size() == 0)
      {
         statusLabel.setText(Messages.lookup("update", "noUpateForVersion") + "(" + currentVersion + "). " + Messages.lookup("update", "checkUpdateLater"));
      } else
      {
            statusLabel.setText(Messages.lookup("update", "updateAvailable") + "(" + availableVersion + "). " + Messages.lookup("update", "selectDownloadSite"));
            // put the applicable items first, keeping their original order
            Collections.reverse(currentItems);
            Iterator<UpdateItemPanel> j = currentItems.iterator();
            while (j.hasNext())
            {
               UpdateItemPanel panel = j.next();
               itemPanel.add(panel, 0);
            }
            UpdateNotifier.getInstance().notifyListeners(availableVersion);
      }
   
      toggleShowAll((ActionEvent) null);
      toggleDescriptions((ActionEvent) null);

      revalidate();

      // Load images in a thread
      Thread t = new Thread()
         {
            @Override
            public void run()
            {
               PersistentMap store = PersistentMap.getInstance("UpdateCache");

               for (ServerEntry server : updateList.servers)
               {
                  if (server.homeUrl != null)
                  {
                     {
                        ImageIcon icon = null;
                        try
                        {
                           icon = (ImageIcon) store.loadObject(server.homeUrl.toExternalForm());
                        } catch (Exception e)
                        {
                        }

                        if (icon == null)
                        {
                           if (logger.isDebugEnabled())
                              logger.debug("Reading icon " + server.homeUrl);

                           icon = new ImageIcon(server.homeUrl);
                           icon.setImage(icon.getImage().getScaledInstance(125, 37, Image.SCALE_SMOOTH));
                           store.store(server.homeUrl.toExternalForm(), icon);
                        }

                        IconLabel label = new IconLabel();
                        label.linkText = server.url.toExternalForm();
                        label.setIcon(icon);
                        iconPanel.add(label);
                        revalidate();
                     }
                  }
               }
            }
         };
         t.setPriority(Thread.MIN_PRIORITY);
         t.start();
   }

   public void setCurrentVersion(String version)
   {
      currentVersion = version;
      statusLabel.setText(Messages.lookup("update", "currentVersion") + "(" + currentVersion + ")");
   }
}
