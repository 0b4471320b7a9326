/*
 * Starts the updater as a standalone window that holds the shared UpdatePanel. main shows the
 * frame first, then builds the list of update URLs from the updateUrl setting (or the default) and
 * hands them to the panel together with the data folder.
 */
package update.ui;

import app.core.AppPaths;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ConfigManager;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

public class UpdateFrame extends JFrame
{
   /**
    * Used only when the updateUrl setting is absent.
    */
   static final String DEFAULT_UPDATE_URL = "http://vendor.example/update/updatelist.xml";
   /**
    * Taken from the singleton, so this frame shows the same panel object that every other caller
    * of getInstance sees.
    */
   UpdatePanel panel = UpdatePanel.getInstance();

   public UpdateFrame()
   {
      getContentPane().add(panel, BorderLayout.CENTER);
      // Closing this window ends the whole JVM, not just the frame.
      setDefaultCloseOperation(EXIT_ON_CLOSE);
   }

   /**
    * The setting updateUrl names the update list (several URLs separated by commas: the first
    * that can be read is used); the program folder is the working directory.
    */
   public static void main(String[] args) throws Exception
   {
      JFrame frame = new UpdateFrame();
      frame.setSize(600, 460);
      CommonUtils.formatBytes(frame);
      frame.setVisible(true);
      // The split also removes spaces around each comma, so "a , b" gives the two entries "a" and
      // "b". An entry that is not a valid URL makes main throw before any loading starts.
      String[] sites = ConfigManager.getValueOrDefault("updateUrl", DEFAULT_UPDATE_URL).split("\\s*,\\s*");
      URL[] urls = new URL[sites.length];
      for (int i = 0; i < sites.length; i++)
         urls[i] = new URL(sites[i]);
      // Returns quickly: only the version check runs on this thread, and the list itself is read
      // on a background thread.
      UpdatePanel.getInstance().loadUpdates(urls, new File(AppPaths.getDataDir()));
   }
}
