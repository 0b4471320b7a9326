/*
 * Supplies the row actions for a table of peers. It hides the CRUD add, delete and modify buttons,
 * and builds a context menu once with detail, Ping and remote desktop items that act on the
 * selected PeerInfo row. Detail shows the shared PeerInfoPanel in a dialog. Refresh sends wake
 * messages on a background thread while a progress panel covers the main frame.
 */
package velnetra;

import pagination.CrudPanel;

import i18n.Messages;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import network.UpnpRouter;

import remote.rdp.RemoteTabsPanel;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.gui.VpnMainFrame;

public class PeerTableMenu extends CrudPanel
{
  /**
   * Holds the display name of the last peer opened in the detail dialog.
   */
  private String selectedPeerId = null;
  private JMenuItem detailItem = null;
  private JMenuItem pingItem = null;
  private JMenuItem remoteItem = null;

  public PeerTableMenu(JTable table)
  {
    super(table);

    this.addButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.modifyButton.setVisible(false);
    if (!ConfigManager.getBoolean("gui_configuration", true)) {
      this.modifyButton.setVisible(false);
    }
  }

  @Override
  public void onAdd()
  {
  }

  @Override
  protected void beforePopup()
  {
    // Builds the menu on the first popup only; returning early on later popups stops listeners
    // being added again.
    if (this.popupMenu != null) return;
    this.popupMenu = new JPopupMenu();
    this.detailItem = new JMenuItem(Messages.lookup("detail"));
    this.pingItem = new JMenuItem("Ping");
    this.remoteItem = new JMenuItem(Messages.lookup("remote", "remoteDesktop"));
    this.popupMenu.add(this.detailItem);
    this.popupMenu.add(this.pingItem);
    this.popupMenu.add(this.remoteItem);
    this.detailItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerTableMenu.this.onModify();
      }
    });
    this.pingItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerInfo peer = (PeerInfo)PeerTableMenu.this.getSelectedRow();
        if (peer == null) return;
        // Uses the same address choice as PeerInfoPanel (the auth key if the peer is dirty), then
        // closes all router mappings.
        UpnpRouter.forward(peer.isDirty() ? peer.getAuthKey() : peer.getBoundHostAddress(), 5);
        UpnpRouter.closeAll();
      }
    });
    this.remoteItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PeerInfo peer = (PeerInfo)PeerTableMenu.this.getSelectedRow();
        if (peer == null) return;
        RemoteTabsPanel.getInstance(peer.isDirty() ? peer.getAuthKey() : peer.getBoundHostAddress()).showFrame();
      }
    });
  }

  @Override
  public void onRefresh()
  {
    PeerInfo localInfo = PeerInfo.getLocalInfo();
    // Refresh acts only when this node is a client and a row is selected.
    if (!localInfo.isClient()) return;
    final PeerInfo peer = (PeerInfo)getSelectedRow();
    if (peer == null) {
      return;
    }
    // Runs on its own thread so that the three-second wait does not block the caller.
    Runnable run = new Runnable() {
      public void run() {
        ProgressPanel pp = ProgressPanel.getInstance(Messages.lookup("refresh") + "...");
        VpnMainFrame.getInstance().setGlassPane(pp);
        pp.showProgress();
        int weight = PeerInfo.recountEnabled();
        int cnt = ClientSettings.getInstance().getLargeScaleThreshold();
        // When the recounted weight reaches the threshold, only the selected peer's MAC is woken;
        // otherwise all peers are. For example, with a threshold of 50, a weight of 60 wakes one
        // peer and a weight of 40 wakes all.
        if (weight >= cnt) {
          MessageSender.sendWake(peer.getMacAddress());
        } else MessageSender.sendWakeAll();
        CommonUtils.sleep(3000L);
        // Fetches the progress panel by the same title that was used to show it.
        ProgressPanel.getInstance(Messages.lookup("refresh") + "...").hideProgress();
      }
    };
    Thread t = new Thread(run);
    t.start();
  }

  @Override
  public void onModify()
  {
    PeerInfo peer = (PeerInfo)getSelectedRow();
    if (peer == null) return;
    this.selectedPeerId = peer.getDisplayName();
    // The dialog wraps the shared singleton panel. showPeer fills it before pack, so the dialog is
    // sized to the new content.
    BaseDialog dialog = new BaseDialog(PeerInfoPanel.getInstance());
    dialog.setTitle(Messages.lookup("detail") + "(" + peer.getDisplayName() + ")");
    PeerInfoPanel.getInstance().showPeer(peer.getDisplayName());
    dialog.pack();
    dialog.setKeepContent(true);
    dialog.setVisible(true);
  }

  public String getSelectedPeerId() {
    return this.selectedPeerId;
  }
}
