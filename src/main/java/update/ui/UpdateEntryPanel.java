/*
 * Shows one download site as a row with its host name and a radio button, and runs that site's
 * download when the button fires. setItem must be called first, since the download reads the
 * stored entry. The download runs on its own thread: a Downloader reports to the shared
 * UpdateProgressPanel while the thread polls it until it finishes. A finished file and the install
 * folder held by the UpdatePanel singleton are then handed to Launcher.
 */
package update.ui;

import app.logging.LogConfig;

import com.elviro.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import app.core.Downloader;
import app.core.Launcher;

import app.store.ServerEntry;

import i18n.Messages;

import org.apache.log4j.Logger;

public class UpdateEntryPanel extends JPanel
{
   /**
    * Shared by every row, so its messages cannot tell rows apart.
    */
   private static Logger logger    = LogConfig.getLogger(UpdateEntryPanel.class);
   JLabel                spacer       = new JLabel();
   JLabel                hostLabel    = new JLabel();
   JRadioButton          downloadButton  = new JRadioButton();
   BorderLayout          layout       = new BorderLayout();
   /**
    * Set only by setItem; onDownload passes it to the Downloader as it is, so a click before
    * setItem hands over null.
    */
   ServerEntry           item;
   String                host;
   String                url;

   /**
    * Any failure in buildLayout is only printed, so the row can be left partly built without the
    * caller knowing.
    */
   public UpdateEntryPanel()
   {
      try
      {
         buildLayout();
      } catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private void buildLayout() throws Exception
   {
      downloadButton.setText(Messages.lookup("update", "downloadAndUpgrade"));
      // Every action event from the button starts onDownload; the availability check there is what
      // stops a second download.
      downloadButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onDownload(e);
         }
      });

      setLayout(layout);
      spacer.setPreferredSize(new Dimension(60, 20));
      add(hostLabel, BorderLayout.CENTER);
      add(downloadButton, BorderLayout.EAST);
   }

   /**
    * Keeps the entry and derives the label from its URL host: the host is upper-cased and padded
    * with eight spaces, so host "eu.mirror" shows as "        EU.MIRROR". A null entry or a null
    * URL throws NullPointerException before anything else changes.
    */
   public void setItem(final ServerEntry item)
   {
      this.item = item;
      url = this.item.url.toExternalForm();
      if (url.length() > 168)
      {
         String shortUrl = url.substring(0, 168) + "..";
      }

      host = item.url.getHost();

      hostLabel.setText("        " + host.toUpperCase());
      // Each call to setItem adds one more listener to both labels, so listeners build up if a row
      // is reused.
      spacer.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
         }
      });

      hostLabel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
         }
      });
   }

   /**
    * Runs on the event thread and returns at once; the real work happens on the worker thread
    * created below.
    */
   void onDownload(ActionEvent e)
   {
      // Only one download can run at a time
      if (!Downloader.isAvailable())
      {
         // The busy message goes to whichever downloader is current, not to this row; with no
         // current downloader the click is dropped without any message.
         if (Downloader.getCurrent() != null)
            Downloader.getCurrent().showMessage(Messages.lookup("update", "downloadInProgress"));
         return;
      }

      // Downloading and polling are kept off the event thread so the window keeps responding while
      // the file arrives.
      Thread t = new Thread()
      {
         @Override
         public void run()
         {
            Downloader f = new Downloader(item);
            // Progress and failure text go to the one shared progress panel, whichever row started
            // the download.
            f.setListener(UpdateProgressPanel.getInstance());
            f.start();

            // Set by UpdatePanel.loadUpdates; if it is still null here, the call to
            // getAbsolutePath below throws on the worker thread.
            File installDir = UpdatePanel.getInstance().installDir;
            File file = null;
            int j = 0;
            // Checks the downloader every 50 ms with no time limit; the loop ends only once isDone
            // reports true.
            while (true)
            {
               if (f.isDone())
               {
                  file = f.getFile();
                  break;
               }

               CommonUtils.sleep(50L);

               if (j > 1000)
                  logger.warn("The download progress is too slow.Please check your network.");

            }

            // a failed download was reported to the progress panel
            if (file == null)
               return;

            // Launcher receives the install folder first and the downloaded file second, both as
            // absolute paths.
            String[] args =
            {
               installDir.getAbsolutePath(), file.getAbsolutePath()
            };

            Launcher.launch(args);
            return;
         }
      };
      t.start();
   }

   /**
    * Returns the same button that carries the download listener, so anything done to it affects
    * this row's download trigger.
    */
   public JRadioButton getDownloadButton()
   {
      return this.downloadButton;
   }

}
