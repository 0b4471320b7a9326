/*
 * Status-bar panel showing current download and upload rates taken from the RateThrottle instances
 * named "download" and "upload". startMonitoring starts a background SpeedRefresher that updates
 * the labels every 3 s and sets the throttles' update interval to 3 s. The refresher also sets a
 * license-type icon on a spare navigation button, at most once per thread. While this node is not
 * a cluster peer, the refresher only polls every second. stop clears the loop flag, and the thread
 * exits at its next check.
 */
package statusbar;

import i18n.Messages;

import app.logging.LogConfig;
import app.net3.RateThrottle;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.NavigationPanel;
import com.elviro.common.ui.viewer.BrowserLauncher2;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.gui.ButtonIcons;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class SpeedIndicator extends JPanel {
    private static Logger LOGGER;
    private JLabel downloadLabel;
    private JLabel uploadLabel;
    private RateThrottle uploadSpeed;
    private RateThrottle downloadSpeed;
    /**
     * Read by the refresher loop; set true at construction and cleared by stop.
     */
    private boolean running;
    private JButton licenseButton;
    /**
     * Starts as "", which updateLicenseIcon compares against before changing the button.
     */
    private String licenseType;

    static {
        SpeedIndicator.LOGGER = LogConfig.getLogger(SpeedIndicator.class);
    }

    public SpeedIndicator() {
        this.downloadLabel = new JLabel();
        this.uploadLabel = new JLabel();
        this.uploadSpeed = RateThrottle.getInstance("upload");
        this.downloadSpeed = RateThrottle.getInstance("download");
        this.running = true;
        this.licenseButton = null;
        this.licenseType = "";
        this.setLayout(new FlowLayout());
        this.downloadLabel.setIcon(ButtonIcons.getIcon("download"));
        this.downloadLabel.setToolTipText(Messages.lookup("vpn", "downloadSpeed"));
        this.uploadLabel.setIcon(ButtonIcons.getIcon("upload"));
        this.uploadLabel.setToolTipText(Messages.lookup("vpn", "uploadSpeed"));
        this.add(this.downloadLabel);
        this.add(this.uploadLabel);
    }

    public void startMonitoring() {
        // Each call starts another refresher thread; the throttles are activated after the thread
        // starts.
        new SpeedRefresher().start();
        this.uploadSpeed.setActive(true);
        // This 3000 ms interval matches the refresher's sleep between updates.
        this.uploadSpeed.setUpdateInterval(3000L);
        this.downloadSpeed.setActive(true);
        this.downloadSpeed.setUpdateInterval(3000L);
    }

    public void stop() {
        this.running = false;
    }

    private void updateLicenseIcon(final String type) {
        if (this.licenseType.equals(type)) {
            return;
        }
        // The button is fetched and its listener attached only the first time, so later calls do
        // not stack listeners.
        if (this.licenseButton == null) {
            this.licenseButton = NavigationPanel.getInstance().getSpareButtonB();
            final ActionListener onClick = new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    new BrowserLauncher2().openUrl(NavigationPanel.getHomeUrl());
                }
            };
            this.licenseButton.addActionListener(onClick);
        }
        // BUSINESS matches anywhere in the text, and the other types must match exactly, ignoring
        // case. Example: "small_business" gets business32. An unmatched type keeps the current
        // icon and logs a warning, but the tooltip and visibility below are still set.
        if (type.toUpperCase().indexOf("BUSINESS") >= 0) {
            this.licenseButton.setIcon(ButtonIcons.getIcon("business32"));
        }
        else if (type.toUpperCase().equals("PROFESSIONAL")) {
            this.licenseButton.setIcon(ButtonIcons.getIcon("prof32"));
        }
        else if (type.toUpperCase().equals("BASIC") || type.toUpperCase().equals("PERSONAL")) {
            this.licenseButton.setIcon(ButtonIcons.getIcon("basic32"));
        }
        else if (type.toUpperCase().equals("EVALUATION") || type.toUpperCase().equals("TEST")) {
            this.licenseButton.setIcon(ButtonIcons.getIcon("test32"));
        }
        else if (type.toUpperCase().equals("FREE")) {
            this.licenseButton.setIcon(ButtonIcons.getIcon("free32"));
        }
        else if (type.toUpperCase().equals("GIFT")) {
            this.licenseButton.setIcon(ButtonIcons.getIcon("gift32"));
        }
        else {
            SpeedIndicator.LOGGER.warn((Object) "Use default license type icon on client");
        }
        // The lowercased type is used as the message key for the type's display name.
        this.licenseButton.setToolTipText(Messages.lookup("server") + ":" + Messages.lookup(type.toLowerCase()) + Messages.serverSuffix() + Messages.lookup("license"));
        this.licenseButton.setVisible(true);
    }

    private class SpeedRefresher extends Thread {
        /**
         * Belongs to each refresher thread, so each one updates the license icon once, on the
         * first pass where the client peer is active.
         */
        private boolean updateLicense = true;

        @Override
        public void run() {
            while (SpeedIndicator.this.running) {
                // Not a cluster peer: poll every second without touching the UI.
                if (!ClientSettings.getInstance().isClusterPeer()) {
                    CommonUtils.sleep(1000L);
                    continue;
                }
                // The labels, tooltips and license button change on the event thread.
                try {
                    // invokeAndWait blocks this thread until the UI update has run. An
                    // interruption or an exception thrown in the update is logged, and the loop
                    // goes on.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // In client mode the rates show only while the local peer is active,
                            // and "0.00 Bps" otherwise; outside client mode the rates are always
                            // shown.
                            if (ClientSettings.getInstance().isClientMode()) {
                                if (PeerInfo.getLocalInfo().isActive()) {
                                    SpeedIndicator.this.downloadLabel.setText(SpeedIndicator.this.downloadSpeed.getCurrentRateText());
                                    SpeedIndicator.this.uploadLabel.setText(SpeedIndicator.this.uploadSpeed.getCurrentRateText());
                                    if (updateLicense) {
                                        SpeedIndicator.this.updateLicenseIcon(ClientSettings.getInstance().getAuthType());
                                        updateLicense = false;
                                    }
                                }
                                else {
                                    SpeedIndicator.this.downloadLabel.setText("0.00 Bps");
                                    SpeedIndicator.this.uploadLabel.setText("0.00 Bps");
                                }
                            }
                            else {
                                SpeedIndicator.this.downloadLabel.setText(SpeedIndicator.this.downloadSpeed.getCurrentRateText());
                                SpeedIndicator.this.uploadLabel.setText(SpeedIndicator.this.uploadSpeed.getCurrentRateText());
                            }
                            // The "Max:" part of each tooltip appears only when that throttle has
                            // a positive maximum rate.
                            if (SpeedIndicator.this.downloadSpeed.getMaxRate() > 0L) {
                                SpeedIndicator.this.downloadLabel.setToolTipText(Messages.lookup("vpn", "downloadSpeed") + " Max: " + SpeedIndicator.this.downloadSpeed.getMaxRateText());
                            }
                            else {
                                SpeedIndicator.this.downloadLabel.setToolTipText(Messages.lookup("vpn", "downloadSpeed"));
                            }
                            if (SpeedIndicator.this.uploadSpeed.getMaxRate() > 0L) {
                                SpeedIndicator.this.uploadLabel.setToolTipText(Messages.lookup("vpn", "uploadSpeed") + " Max: " + SpeedIndicator.this.uploadSpeed.getMaxRateText());
                            }
                            else {
                                SpeedIndicator.this.uploadLabel.setToolTipText(Messages.lookup("vpn", "uploadSpeed"));
                            }
                        }
                    });
                }
                catch (Exception e) {
                    SpeedIndicator.LOGGER.warn((Object) e, e);
                }
                // Waits 3 s between updates, so stop can take up to one sleep to take effect.
                CommonUtils.sleep(3000L);
            }
        }
    }
}
