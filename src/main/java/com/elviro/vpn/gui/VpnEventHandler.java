/*
 * Reacts to status events from EventDispatcher. getInstance creates the single handler and
 * registers it, and onVpnEvent passes each event to handleEvent. handleEvent drops events whose
 * type is not 1 and branches on the subtype. Device failures restart or stop the VPN or end the
 * program, login results update the title or retry the login, license and lifetime events stop the
 * VPN and report it, and progress events show or hide the server-mode progress panel.
 * lastClickTime is the only instance state; it is used to drop login rejections that repeat within
 * two seconds.
 */
package com.elviro.vpn.gui;

import app.access.AccessListManager;
import app.logging.LogConfig;
import app.proxy.ProxyTableView;

import i18n.Messages;

import net.callaria.NatSettingsPanel;

import events.EventBase;
import events.StatusListener;

import config.AppLifecycle;

import vpn.license.LicensePanel;

import packet.PacketSender;

import ports.PortTablePanel;

import statusbar.LifeProgressPanel;

import com.elviro.common.OsDetector;
import com.elviro.common.ui.NavigationPanel;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.common.ui.viewer.BrowserLauncher2;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.HeartbeatSender;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.common.VPNMonitor;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.type.PeerInfo;

import java.awt.Color;
import java.awt.Frame;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Implements the status listener interface for the VPN event.
 */
public class VpnEventHandler implements StatusListener {

    private static Logger logger = LogConfig.getLogger(VpnEventHandler.class);

    private static VpnEventHandler instance = null;

    /**
     * Set when the handler is built, so a rejection arriving within 2000 ms of creation is dropped
     * as well; for example, creation at t=0 and a rejection at t=1500 gives 1500 < 2000.
     */
    private long lastClickTime = System.currentTimeMillis();

    public static VpnEventHandler getInstance() {
        if (instance == null) {
            instance = new VpnEventHandler();
            // Registration happens only in the branch that creates the handler, so repeated calls
            // never add the listener twice.
            EventDispatcher.getInstance().addListener(instance);
        }
        return instance;
    }

    /**
     * Each event is handled on a new thread, so the dispatcher returns at once and the modal
     * dialogs below block only that thread. Two events can therefore be handled at the same time
     * and in any order; only the progress panel's show and hide (20000, 20001) stay on the
     * dispatcher's Swing thread, so that they keep the order they were posted in.
     */
    public void onVpnEvent(final EventBase event) {
        if (event.getSubtype() == 20000 || event.getSubtype() == 20001) {
            handleEvent(event);
            return;
        }
        Thread handlerThread = new Thread() {
            @Override
            public void run() {
                handleEvent(event);
            }
        };
        handlerThread.start();
    }

    public void handleEvent(EventBase event) {
        if (event.getType() != 1) {
            return;
        }
        if (event.getSubtype() == 7 || event.getSubtype() == 3
                || event.getSubtype() == 4) {
            // these subtypes are ignored
        } else if (event.getSubtype() == 0) {// device opened or failed to open

            // The access list is refreshed whether the device opened or failed.
            AccessListManager.getInstance().refresh();
            if (event.getStatus() == -1) {

                PeerInfo localInfo = PeerInfo.getLocalInfo();
                // When the monitor is enabled, this peer is a client and a relogin is running, the
                // monitor is asked to restart and this process exits. Otherwise the connection
                // state becomes 4, an error is shown only when the ref count is zero, and the VPN
                // is stopped.
                if (VPNMonitor.isEnabled() && localInfo.isClient() && HeartbeatSender.getInstance().isReloginInProgress()) {
                    VPNMonitor.sendRestart();
                    VpnMainFrame.exitApplication(-1, true, false);

                } else {

                    ClientSettings.getInstance().setConnectionState(4);

                    if (TunTap.getInstance().getRefCount() == 0) {
                        JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "openDeviceError"),
                                Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);
                    }
                    VpnController.getInstance().stopVpn();
                }

            } else {

                if (OsDetector.isMac()) {
                    if (!ClientSettings.getInstance().isClientMode()) {
                        NatSettingsPanel.getInstance().reloadInterfacesLater();
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("You are client");
                        }
                    }
                }

                // After a successful open, one ARP packet is sent on every operating system, not
                // only on Mac.
                PacketSender.getInstance().send(ArpPacket.create());

            }
        } else if (event.getSubtype() == 6) {

            if (ClientSettings.getInstance().isClientMode()) {
                if (VpnMainFrame.getInstance() != null) {
                    VpnMainFrame.getInstance().setTitle(VpnMainFrame.getInstance().getTag());
                }
            }

        } else if (event.getSubtype() == 1) {// logged in: show user and protocol in the title

            if (ClientSettings.getInstance().isClientMode()) {

                PeerInfo localInfo = PeerInfo.getLocalInfo();
                if (VpnMainFrame.getInstance() != null) {
                    // The title reads as the tag followed by a parenthesised login text, the
                    // quoted display name, the protocol text and the protocol.
                    VpnMainFrame.getInstance().setTitle(VpnMainFrame.getInstance().getTag() + "(" + Messages.lookup("vpn", "loginAs")+" \""
                            + localInfo.getDisplayName() + "\" " + Messages.lookup("vpn", "usingProtocol")+" "
                            + localInfo.getProtocol() + ")");
                }
            }

        } else if (event.getSubtype() == 8) {// device read failure

            if (event.getStatus() == -1) {

                PeerInfo localInfo = PeerInfo.getLocalInfo();

                if (VPNMonitor.isEnabled() && localInfo.isClient()) {
                    VPNMonitor.sendRestart();
                    VpnMainFrame.exitApplication(-1, true, false);
                } else {
                    // A server peer always gets this recovery, while a client gets it only while
                    // active. A ref count below 3 restarts the VPN: a count of 2 restarts, but at
                    // 3 the VPN stops, two error dialogs are shown and the program exits.
                    if (!localInfo.isClient() || localInfo.isActive()) {
                        
                        if(TunTap.getInstance().getRefCount()<3){
                            VpnController.getInstance().restart();
                        }else{
                            VpnController.getInstance().stopVpn();
                            JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "readDeviceError"),
                                    Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);

                            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                                    Messages.lookup("vpn", "fatalErrorProgramExit"), Messages.lookup("error"),
                                    JOptionPane.ERROR_MESSAGE);

                            VpnMainFrame.exitWithCode(-1, true);
                        }
                    }
                }
            }

        } else if (event.getSubtype() == 9) {// device write failure

            if (event.getStatus() == -1) {
                PeerInfo localInfo = PeerInfo.getLocalInfo();
                if (VPNMonitor.isEnabled() && localInfo.isClient()) {
                    VPNMonitor.sendRestart();
                    VpnMainFrame.exitApplication(-1, true, false);
                } else {
                    // Same recovery as the read failure, except that no check on whether the
                    // client is active is made first.
                    if(TunTap.getInstance().getRefCount()<3){
                        VpnController.getInstance().restart();
                    }else{
                        VpnController.getInstance().stopVpn();
                        JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "writeDeviceError"),
                                Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);
    
                        JOptionPane.showMessageDialog(VpnMainFrame.instance,
                                Messages.lookup("vpn", "fatalErrorProgramExit"), Messages.lookup("error"),
                                JOptionPane.ERROR_MESSAGE);
    
                        VpnMainFrame.exitWithCode(-1, true);
                    }
                }
            }
        } else if (event.getSubtype() == 10) {// login rejected

            if (event.getStatus() == -1) {
                    
                long currentTimeMillis = System.currentTimeMillis();
                
                // The timestamp is updated even when an event is dropped, so rejections keep being
                // dropped while each arrives within 2000 ms of the previous one. For example, t=0
                // is handled, then t=1500 and t=3000 are both dropped.
                if(currentTimeMillis-lastClickTime<2000){
                    lastClickTime = currentTimeMillis;
                    return;// already handled
                }
                    
                lastClickTime = currentTimeMillis;
                
                VpnController.getInstance().stopVpn();
    
                // getInstance can return null here, so each use of the dialog below is guarded.
                LoginDialog loginDialog = LoginDialog.getInstance((Frame) VpnMainFrame.getInstance());
                if(loginDialog!=null){
                    loginDialog.setVisible(false);
                }
                
                JOptionPane.showMessageDialog(VpnMainFrame.instance, event.getDetail(), Messages.lookup("error"),
                        JOptionPane.ERROR_MESSAGE);
    
                // The data -1 (an Integer the poster attaches) offers to kick the old login. On OK,
                // a forced login starts and the method returns. On cancel, the login dialog stays
                // hidden. Any other data shows the dialog again.
                if (Integer.valueOf(-1).equals(event.getData())) {
                    // JOptionPane's YES_OPTION and OK_OPTION share one value, so pressing OK in
                    // this OK/Cancel dialog passes the test.
                    if (JOptionPane.showConfirmDialog(null, Messages.lookup("vpn", "kickOffOldLogin"),
                            Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
    
                        LoginDialog.getInstance((Frame) null).setVisible(false);
    
                        ClientSettings.getInstance().setForceLogin(true);
                        LoginDialog.getInstance((Frame) null).login();
    
                        return;
                    }
                }else{
                    if(loginDialog!=null){
                        loginDialog.setVisible(true);
                    }
                }
            } else {
                // A rejection event whose status is not -1 only refreshes the life progress panel.
                LifeProgressPanel.getInstance().refreshLife();
            }
        } else if (event.getSubtype() == 18) {// log in again

            LoginDialog.getInstance((Frame) VpnMainFrame.getInstance()).login();

        } else if (event.getSubtype() == 13 || event.getSubtype() == 14) {// fatal errors

            if (event.getStatus() == -1) {
                // The connection state is set before the dialogs because each modal dialog blocks
                // this thread until the user dismisses it.
                ClientSettings.getInstance().setConnectionState(4);

                JOptionPane.showMessageDialog(VpnMainFrame.instance, event.getDetail(),
                        Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);

                JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn", "fatalErrorProgramExit"),
                        Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);

                VpnMainFrame.exitWithCode(-1, true);
            }

        } else if (event.getSubtype() == 1000) {// license limit exceeded
            StatusPanel.getInstance().setStatusText(Messages.lookup("vpn", "exceedLicenseLimitedConcurrentNumber"),
                    Color.YELLOW);
        } else if (event.getSubtype() == 1001) {// license expired
            StatusPanel.getInstance().setStatusText(Messages.lookup("vpn", "licenseExpired"), Color.RED);

            VpnController.getInstance().stopVpn();
            AppLifecycle.reset();
            ProxyTableView.getInstance().resetSelection();
            LicensePanel.getInstance().initData();
        } else if (event.getSubtype() == 1002) {// connection lifetime ended

            // The VPN is stopped first, before the stored timestamp and the heartbeat and
            // last-seen values are reset.
            VpnController.getInstance().stopVpnInternal(true);

            long heartbeat = 0;
            try {
                // This is the time elapsed since the stored value in milliseconds. A missing value
                // defaults to "0", giving the time since the epoch, which exceeds the timeout and
                // causes a reset. An unparsable value leaves 0, so no reset happens.
                heartbeat = System.currentTimeMillis()
                        - Long.parseLong(ConfigManager.getEncryptedValue("et", "0"));
            } catch (Exception e) {
            }

            if (heartbeat > ClientSettings.getInstance().getSessionTimeout()) {
                ConfigManager.setEncryptedValue("et", String.valueOf(System.currentTimeMillis()));
            }

            ClientSettings.getInstance().setLastHeartbeat(0);
            ClientSettings.getInstance().setLastSeenTime(0);

            // The timeout is in milliseconds and is shown in minutes by integer division; for
            // example, 3600000 gives 60.
            String message = MessageFormat.format(Messages.lookup("vpn", "clientConnectionLifeEnd"),
                    ClientSettings.getInstance().getSessionTimeout() / 60000);
            JOptionPane.showMessageDialog(VpnMainFrame.instance, message, Messages.lookup("message"),
                    JOptionPane.INFORMATION_MESSAGE);
            BrowserLauncher2 launcher2 = new BrowserLauncher2();
            launcher2.openUrl(NavigationPanel.getHomeUrl());
        } else if (event.getSubtype() == 20000) {// task started: show the progress panel
            // The progress panel is shown only in server mode with the frame visible.
            if (!ClientSettings.getInstance().isClientMode() && VpnMainFrame.getInstance().isVisible()) {
                ProgressPanel progressPanel = ProgressPanel.getDefault();
                VpnMainFrame.getInstance().setGlassPane(progressPanel);
                progressPanel.showProgress();
            }
        } else if (event.getSubtype() == 20001) {// task ended: hide the progress panel

            if (!ClientSettings.getInstance().isClientMode()) {
                ProgressPanel.getDefault().hideProgress();

                // The flag defaults to true when missing and is cleared before the thread starts,
                // so only the first hide in server mode opens the firewall ports.
                if (ConfigManager.getBoolean("isServerFirstRun", true)) {

                    ConfigManager.setValue("isServerFirstRun", "false");

                    // Opening the ports runs on its own thread because this branch runs on the
                    // dispatcher's Swing thread, as onVpnEvent arranges for this subtype.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            PortTablePanel portTablePanel = PortTablePanel.getInstance();

                            if (portTablePanel != null) {
                                portTablePanel.openFirewallPorts();
                            }
                        }
                    };
                    thread.start();
                }
            }
        }else if (event.getSubtype() == 19) {

            // Handling of this subtype is left entirely to Target.
            Target.getInstance().handleError();

        }
    }
}
