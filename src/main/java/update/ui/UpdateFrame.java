package update.ui;

import com.elviro.common.CommonUtils;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class UpdateFrame extends JFrame
{
   UpdatePanel panel = UpdatePanel.getInstance();

   public UpdateFrame()
   {
      getContentPane().add(panel, BorderLayout.CENTER);
      setDefaultCloseOperation(EXIT_ON_CLOSE);
   }

   public static void main()
   {
      JFrame frame = new UpdateFrame();
      frame.setSize(600, 460);
      CommonUtils.formatBytes(frame);
      frame.setVisible(true);
   }
}
