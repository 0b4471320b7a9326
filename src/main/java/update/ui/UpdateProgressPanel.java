/*
 * A single shared ProgressListener that shows download progress on a 0 to 100 bar and appends each
 * start, failure, completion and non-null progress message to a console area. Download rows
 * register it with their Downloader, and UpdatePanel writes errors to it and places it in its
 * layout.
 */
package update.ui;

import com.elviro.common.ui.ConsolePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

import app.core.ProgressListener;

public class UpdateProgressPanel extends JPanel implements ProgressListener
{
        int         progress      = 0;
        int         limit         = 2000;
        int         step          = 0;
   private JProgressBar progressBar   = new JProgressBar();
   public ConsolePanel  messageArea   = new ConsolePanel();
   static private UpdateProgressPanel instance        = null;
   
   /**
    * Validates the panel on every call, not just the first one.
    */
   public static UpdateProgressPanel getInstance()
   {
      if(instance == null) instance = new UpdateProgressPanel();
      instance.validate();
      return instance;
   }

   private UpdateProgressPanel()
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

      setLayout(new BorderLayout());
      progressBar.setToolTipText("Update progress");
      // A value outside 0 to 100 is clamped by the bar's model, so 150 shows as a full bar.
      progressBar.setMaximum(100);
      progressBar.setMinimum(0);
      progressBar.setValue(0);
      add(progressBar, BorderLayout.NORTH);
      add(messageArea, BorderLayout.CENTER);
   }

   public void appendMessage(String msg)
   {
      messageArea.append(msg);
   }

   public void onStart(String message)
   {
      appendMessage(message);
   }

   public void onFailure(String message)
   {
      appendMessage(message);
   }

   public void onComplete(String message)
   {
      appendMessage(message);
   }

   /**
    * With a null message, only the bar moves.
    */
   public void onProgress(int p, String message)
   {
      progressBar.setValue(p);
      if (message != null)
         appendMessage(message);
   }

}
