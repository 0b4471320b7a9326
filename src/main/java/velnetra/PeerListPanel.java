/*
 * Shows every VPN peer in one paged, single-selection table with status icons and action buttons
 * on each row. On first use the panel loads the peer list through PeerDataProvider and a
 * Paginator. It then binds renderers and button editors to column indices that must match the
 * column set PeerTableModel picked for the local OS and client mode. PeerTableModel builds each
 * cell on demand, creating new buttons whose clicks drive the shared PeerInfoPanel or a
 * RemoteTabsPanel. Dispatcher events of type 1 repaint the table, reload the first page for
 * subtype 6, and restore the selected peer by display name.
 */
package velnetra;

import app.logging.LogConfig;
import app.paging.Paginator;
import i18n.Messages;

import events.EventBase;
import events.StatusListener;

import com.elviro.common.OsDetector;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.VpnManager;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.ButtonIcons;
import remote.rdp.RemoteTabsPanel;

import pagination.ButtonCellEditor;
import pagination.ButtonRenderer;
import pagination.ColumnDef;
import pagination.ObjectTableModel;
import pagination.PaginationPanel;
import pagination.BaseTablePanel;
import pagination.StripedTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 * Table panel listing the VPN peers with their status and actions.
 *
 */
public class PeerListPanel extends BaseTablePanel implements StatusListener {
    private static Logger logger = LogConfig.getLogger(PeerListPanel.class);

    /**
     * Single shared panel; it stays null until getInstance runs, and the private constructor
     * leaves getInstance as the only way to create one.
     */
    private static PeerListPanel instance = null;

    /**
     * Creates the panel on first use and registers it with the dispatcher only then, so
     * onVpnEvent receives events only after the first getInstance call.
     */
    public static PeerListPanel getInstance() {
        if (instance == null) {
            instance = new PeerListPanel();
            EventDispatcher.getInstance().addListener(instance);
        }
        return instance;
    }

    private PeerListPanel() {
        // The model is assigned before buildUi, so UI construction that reads it, such as
        // createComponents handing it to the table and the page bar, finds it set.
        model = new PeerTableModel();
        buildUi();
    }

    // button renderer
    private ButtonRenderer buttonRenderer = new ButtonRenderer();
    /**
     * Instance field initializers such as these renderers and editors run before the constructor
     * body, so they already exist when buildUi installs them on columns.
     */
    private ButtonCellEditor buttonEditor = new ButtonCellEditor();
    private ComponentRenderer componentRenderer = new ComponentRenderer();

    /**
     * Renders the integer status cell as an icon only. The same component is returned for every
     * cell in the column, so each call resets its icon, colors and alignment.
     */
    DefaultTableCellRenderer tabRenderer = new DefaultTableCellRenderer() {
        // Left empty so the status number is never drawn as text; the icon chosen below is the
        // cell's only content.
        public void setValue(Object value) {

        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // 1 shows the ok icon. -2, which getValueAt returns for a blocked remote client, shows
            // the block icon. Any other integer, such as 0, shows the prepare icon.
            if (value instanceof Integer) {
                int vint = ((Integer) value);
                if (vint==1) {
                	setIcon(ButtonIcons.getIcon("ok"));
            	} else if(vint==-2){
            		setIcon(ButtonIcons.getIcon("block"));
            	} else{
                	setIcon(ButtonIcons.getIcon("prepare"));
                }
            }
            // set color
            setBackground(isSelected ? table.getSelectionBackground() : row % 2 == 0
                    ? Color.LIGHT_GRAY
                    : Color.WHITE);
            // Unselected rows alternate by index, so row 4 is light gray and row 5 is white;
            // selected rows take the table's selection colors.
            setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            // set h-align
            if (value instanceof JButton) {
            }
            setHorizontalAlignment(tabRenderer.CENTER);
            return this;
        }
    };

    /**
     * Builds the table, the page bar and the menu panel from model, loads the first page of peers,
     * then attaches renderers and editors by column index. If reading peers fails, the error is
     * logged and setRows is skipped, but the column setup below still runs.
     */
    protected void createComponents() {
        table = new StripedTable(model);
        table.setToolTipText(Messages.lookup("doubleClickToShowDetail"));
        // Single selection matches onVpnEvent, which restores at most one selected peer after a
        // refresh.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pageBar = new PaginationPanel(model);
        // The menu panel wraps the same table; onVpnEvent later casts it back to ask for the
        // selected peer id.
        listPanel = new PeerTableMenu(table);

        // query data
        try {
            // The peer list is read once here, and later page queries go through this provider and
            // the list that PeerInfo.getAllPeers returned.
            dataSource = new PeerDataProvider(PeerInfo.getAllPeers());
            pager = new Paginator(dataSource, pageSize * 10000);
            model.setRows(pager.queryPage(1));
        } catch (Exception e) {
            //db error
            logger.error(e,e);
        }

        // Indices 0 to 6 mean the same columns in all four sets PeerTableModel can build, so these
        // fixed lookups hold on any OS and in any mode.
        TableColumnModel columnModel = table.getTableHeader().getColumnModel();
        TableColumn statusColumn = columnModel.getColumn(4);
        statusColumn.setCellRenderer(tabRenderer);

        // Chat buttons need both a renderer and ButtonCellEditor; the editor is what lets a click
        // reach the button's listener, and isCellEditable returns true for these cells.
        TableColumn tc = columnModel.getColumn(5);
        tc.setCellRenderer(buttonRenderer);
        tc.setCellEditor(buttonEditor);

        // Column 6 holds the Windows share folder button, which ComponentRenderer draws as the
        // component itself.
        TableColumn tc6 = columnModel.getColumn(6);
        tc6.setCellRenderer(componentRenderer);
        tc6.setCellEditor(buttonEditor);

        // Index 7 is the Apple share column only on Mac. Elsewhere it is remote desktop, handled
        // by the last-column lookup, or version, which keeps the default renderer.
        if (OsDetector.isMac()) {
            TableColumn tc7 = columnModel.getColumn(7);
            tc7.setCellRenderer(componentRenderer);
            tc7.setCellEditor(buttonEditor);
        }

        // The last column holds the remote desktop button (the Apple share button in the Mac
        // client set).
        TableColumn remoteColumn = columnModel.getColumn(columnModel.getColumnCount() - 1);
        // With 8 columns the last index is 7, so on a Mac client this repeats the column 7 setup.
        // With 9 or 10 columns the last index is 8 or 9, the remote desktop button.
        remoteColumn.setCellRenderer(componentRenderer);
        remoteColumn.setCellEditor(buttonEditor);
    }

    /**
     * Events whose type is not 1 are ignored, and within type 1 only the four subtypes listed
     * below cause a repaint.
     */
    public void onVpnEvent(EventBase e) {
        if (e.getType() != 1) {
            return;
        }
        // event codes that change the peer list
        if (e.getSubtype() == 3
                || e.getSubtype() == 19
                || e.getSubtype() == 4
                || e.getSubtype() == 6) {
            // Only subtype 6 rebuilds the rows by querying page 1 again; the other subtypes keep
            // the current row objects and only redraw them.
            if (e.getSubtype() == 6) {
                model.setRows(pager.queryPage(1));
            }
            // fireTableDataChanged makes JTable clear its selection, so the previously selected
            // peer is looked up by display name and selected again below.
            model.fireTableDataChanged();
            String peerNodeName = ((PeerTableMenu) listPanel).getSelectedPeerId();
            if (peerNodeName != null) {
                // The loop does not stop at the first match; if two rows share the display name,
                // the later row ends up selected.
                for (int i = 0; i < model.getRowCount(); i++) {
                    PeerInfo peer = (PeerInfo) model.getRow(i);
                    if (peer.getDisplayName().equals(peerNodeName)) {
                        table.setRowSelectionInterval(i, i);
                    }
                }
            }
        }
    }

    /**
     * Redraws the current rows without querying again, and does nothing if the model is not yet
     * set.
     */
    public void refresh() {
        if (model != null) {
            model.fireTableDataChanged();
        }
    }

    // define component renderer
    private class ComponentRenderer extends Component implements TableCellRenderer {
        public ComponentRenderer() {
        }

        /**
         * Uses the cell value itself as the rendered component, so any column given this renderer
         * must hold Components built by getValueAt; the button or panel returned for a row is
         * drawn directly.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            return (Component) value;
        }
    }

    /**
     * Builds the Windows share button for one peer; a click points the shared PeerInfoPanel at
     * that peer, then asks it to open share folder 0.
     */
    private Object createFolderButton(final PeerInfo info) {
        JButton folder = new JButton();
        folder.setIcon(ButtonIcons.getIcon("folder"));
        folder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PeerInfoPanel.getInstance().setPeerInfo(info);
                PeerInfoPanel.getInstance().openShareFolder(0);
            }
        });
        folder.setToolTipText(Messages.lookup("vpn", "windowsSharedFile"));
        return folder;
    }

    /**
     * The Apple share button is active only when the peer's DNS server value passes
     * OsDetector.isMacOsName. Otherwise it is disabled, with no icon, no listener and empty
     * tooltip text. When active, it opens share folder 1 the same way the Windows button opens
     * folder 0.
     */
    private Object createAppleFolderButton(final PeerInfo info) {
        JButton appleFolder = new JButton();
        if (!OsDetector.isMacOsName(info.getDnsServer())) {
            appleFolder.setEnabled(false);
            appleFolder.setToolTipText("");

        } else {
            appleFolder.setIcon(ButtonIcons.getIcon("appleFolder"));
            appleFolder.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    PeerInfoPanel.getInstance().setPeerInfo(info);
                    PeerInfoPanel.getInstance().openShareFolder(1);
                }
            });
            appleFolder.setToolTipText(Messages.lookup("vpn", "appleSharedFile"));
        }
        return appleFolder;
    }

    /**
     * Lays out the Windows share button in grid cell (0,0). On a Mac host, for a peer that passes
     * isMacOsName, it adds a button with the Apple folder icon in cell (1,0). weightx 1 with
     * horizontal fill splits spare width evenly between the buttons.
     */
    private Object createActionPanel(PeerInfo info) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;

        Component windowsFolder = (JButton) createFolderButton(info);
        panel.add(windowsFolder, c);
        if (OsDetector.isMac()){
    		if(OsDetector.isMacOsName(info.getDnsServer())){
	            c.gridx = 1;
	            Component appleFolder = new JButton(ButtonIcons.getIcon("appleFolder"));
	            panel.add(appleFolder, c);
    		}
        }
        return panel;
    }

    /**
     * The column set depends on the local OS and client mode: Mac client 8 columns, Mac non-client
     * 10, other client 8, other non-client 9. Mac sets add the Apple share column at index 7;
     * non-client sets add version, and all but the Mac client set end with remote desktop.
     */
    private class PeerTableModel extends ObjectTableModel {
        public PeerTableModel() {
            // Columns are fixed when the model is built, so a later change of client mode does not
            // rebuild them, while getValueAt reads client mode again on each call. Inside each
            // branch the status column repeats the isClientMode check, so client sets always get
            // the NAT traversal status header and non-client sets the running status header.
            if (OsDetector.isMac()) {
                if (ClientSettings.getInstance().isClientMode()) {

                    columns = new ColumnDef[] {
                            new ColumnDef(Messages.lookup("peer"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "vpnIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "publicIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("protocol"), 80,
                                    2),
                            ClientSettings.getInstance().isClientMode() ? new ColumnDef(
                                    Messages.lookup("vpn", "traverseNATstatus"), 130,
                                    0) : new ColumnDef(
                                    Messages.lookup("vpn", "runningStatus"), 130,
                                    0),
                            new ColumnDef(Messages.lookup("vpn", "privateChat"),
                                    100, 2),
                            new ColumnDef(Messages.lookup("vpn", "windowsSharedFile"),
                                    150, 2),
                            new ColumnDef(Messages.lookup("vpn", "appleSharedFile"), 150,
                                    2)

                    };
                } else {
                    columns = new ColumnDef[] {
                            new ColumnDef(Messages.lookup("peer"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "vpnIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "publicIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("protocol"), 80,
                                    2),
                            ClientSettings.getInstance().isClientMode() ? new ColumnDef(
                                    Messages.lookup("vpn", "traverseNATstatus"), 130,
                                    0) : new ColumnDef(
                                    Messages.lookup("vpn", "runningStatus"), 130,
                                    0),
                            new ColumnDef(Messages.lookup("vpn", "privateChat"),
                                    100, 2),
                            new ColumnDef(Messages.lookup("vpn", "windowsSharedFile"),
                                    150, 2),
                            new ColumnDef(Messages.lookup("vpn", "appleSharedFile"), 150,
                                    2),
                            new ColumnDef(Messages.lookup("about", "version"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("remote", "remoteDesktop"), 100,
                                    2),

                    };

                }

            } else {
                if (ClientSettings.getInstance().isClientMode()) {
                    columns = new ColumnDef[] {
                            new ColumnDef(Messages.lookup("peer"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "vpnIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "publicIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("protocol"), 80,
                                    2),
                            ClientSettings.getInstance().isClientMode() ? new ColumnDef(
                                    Messages.lookup("vpn", "traverseNATstatus"), 130,
                                    0) : new ColumnDef(
                                    Messages.lookup("vpn", "runningStatus"), 130,
                                    0),
                            new ColumnDef(Messages.lookup("vpn", "privateChat"),
                                    100, 2),
                            new ColumnDef(Messages.lookup("vpn", "windowsSharedFile"),
                                    150, 2),
                            new ColumnDef(Messages.lookup("remote", "remoteDesktop"), 100,
                                    2)
                    };
                } else {
                    columns = new ColumnDef[] {
                            new ColumnDef(Messages.lookup("peer"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "vpnIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("vpn", "publicIP"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("protocol"), 80,
                                    2),
                            ClientSettings.getInstance().isClientMode() ? new ColumnDef(
                                    Messages.lookup("vpn", "traverseNATstatus"), 130,
                                    0) : new ColumnDef(
                                    Messages.lookup("vpn", "runningStatus"), 130,
                                    0),
                            new ColumnDef(Messages.lookup("vpn", "privateChat"),
                                    100, 2),
                            new ColumnDef(Messages.lookup("vpn", "windowsSharedFile"),
                                    150, 2),
                            new ColumnDef(Messages.lookup("about", "version"), 100,
                                    2),
                            new ColumnDef(Messages.lookup("remote", "remoteDesktop"), 100,
                                    2),
                    };
                }
            }
        }

        /**
         * Returns the cell value; action columns return a button.
         */
        public Object getValueAt(int boundHostAddress, int col) {
            // boundHostAddress is the row index. An index at or past rows.size() returns null and
            // fires a data change, so the table reads its row count again.
            if (rows.size() <= boundHostAddress) {
                fireTableDataChanged();
                return null;
            }
            // info is final because the button listeners created below capture it, which ties each
            // button to this row's peer.
            final PeerInfo info = (PeerInfo) rows.get(boundHostAddress);
            JButton button = null;
            switch (col) {
                case 0 :
                    return info.getDisplayName();
                // Column 1 shows the auth key while the peer is marked dirty, and its bound host
                // address otherwise.
                case 1 : {
                    if (info.isDirty()) {
                        return info.getAuthKey();
                    } else {
                        return info.getBoundHostAddress();
                    }
                }
                case 2 :
                    return info.getRemoteHost();
                // Client peers show their protocol here; other peers show their VPN address.
                case 3 : {
                    if (info.isClient()) {
                        return info.getProtocol();
                    } else {
                        return info.getVpnAddress();
                    }
                }
                // A remote client that VpnManager reports as blocked yields -2, which tabRenderer
                // draws with the block icon. The local node is never checked for blocking.
                case 4 :
                    if (info.isClient() && !info.isLocal()) {
                        if (VpnManager.getInstance().isBlocked(info.getDisplayName())) {
                            return Integer.valueOf(-2);// 负值表示阻断
                        }
                    }
                    // When the local node is a server, every unblocked peer shows 1, the ok icon.
                    // Otherwise the peer's own state is shown; a state of 0, for example, renders
                    // the prepare icon.
                    int vint = (PeerInfo.getLocalInfo().isServer() ? 1 : info.getState());
                    return vint;
                // A new chat button is built on every call, including each repaint and each
                // isCellEditable check. Local and L2TP peers get a disabled button with no icon.
                case 5 : {
                    JButton sync = new JButton();
                    if (info.isLocal() || info.isL2tp()) {
                        sync.setEnabled(false);
                        sync.setToolTipText("");
                    } else {
                        sync.setIcon(ButtonIcons.getIcon("chat"));
                        sync.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                PeerInfoPanel.getInstance().setPeerInfo(info);
                                PeerInfoPanel.getInstance().openPrivateChat();
                            }
                        });
                        sync.setToolTipText(Messages.lookup("vpn", "privateChat") + ":"
                                + info.getDisplayName());
                    }
                    return sync;
                }
                case 6 :
                    return createFolderButton(info);
                // Index 7 differs by set: Mac sets hold the Apple share button, the non-Mac client
                // set holds the remote desktop button, and the non-Mac non-client set holds the
                // version column, filled from the interface name.
                case 7 :
                    if (OsDetector.isMac()) {
                        return createAppleFolderButton(info);
                    } else {
                        if (ClientSettings.getInstance().isClientMode()) {
                            button = new JButton();
                            if (info.isLocal()) {
                                button.setEnabled(false);
                                button.setToolTipText("");
                            } else {
                                button.setIcon(ButtonIcons.getIcon("remote"));
                                button.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        RemoteTabsPanel.getInstance(info.getBoundHostAddress())
                                                .showFrame();

                                    }
                                });
                                button.setToolTipText(Messages.lookup("remote", "remoteDesktop")
                                        + ":" + info.getDisplayName());
                            }
                            return button;

                        } else {

                            return info.getInterfaceName();
                        }
                    }
                // Index 8 is the version column, filled from the interface name, in the Mac
                // non-client set, and the remote desktop button in the non-Mac non-client set.
                case 8 :
                    if (OsDetector.isMac()) {
                        return info.getInterfaceName();
                    } else {
                        // Remote desktop buttons are disabled for the local peer; for any other
                        // peer a click opens the RemoteTabsPanel for that peer's bound host
                        // address.
                        button = new JButton();
                        if (info.isLocal()) {
                            button.setEnabled(false);
                            button.setToolTipText("");
                        } else {
                            button.setIcon(ButtonIcons.getIcon("remote"));
                            button.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    RemoteTabsPanel.getInstance(info.getBoundHostAddress()).showFrame();

                                }
                            });
                            button.setToolTipText(Messages.lookup("remote", "remoteDesktop")
                                    + ":" + info.getDisplayName());
                        }
                        return button;
                    }
                // Index 9 exists only in the Mac non-client set, where it is the remote desktop
                // button.
                case 9 : {
                    button = new JButton();
                    if (info.isLocal()) {
                        button.setEnabled(false);
                        button.setToolTipText("");
                    } else {
                        button.setIcon(ButtonIcons.getIcon("remote"));
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                RemoteTabsPanel.getInstance(info.getBoundHostAddress()).showFrame();

                            }
                        });
                        button.setToolTipText(Messages.lookup("remote", "remoteDesktop") + ":"
                                + info.getDisplayName());
                    }
                    return button;
                }
                // Indices beyond every column set return null.
                default :
                    return null;
            }
        }

        // for editing cell
        public boolean isCellEditable(int row, int col) {
            // Buttons and panels are editable so clicks reach ButtonCellEditor. The value is built
            // here only to test its type, so each call creates a new button.
            Object valueAt = getValueAt(row, col);
            // Out-of-range rows give null, so they are not editable; text and status cells are not
            // editable either, so only cells holding a button or a panel can be edited.
            if (valueAt instanceof JButton || valueAt instanceof JPanel) {
                return true;
            }
            return false;
        }
    }

}
