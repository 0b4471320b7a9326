/*
 * Status-bar panel, hidden by default, showing how much of the client's retry delay has passed
 * since the last heartbeat. refreshLife acts only in client mode. With a positive retry delay it
 * records the elapsed time, shows the shared instance and updates its bar. Once the elapsed time
 * exceeds the delay, it posts event 1002. With a delay of zero or less it hides the panel.
 */
package statusbar;

import i18n.Messages;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventMessage;
import com.elviro.vpn.gui.ButtonIcons;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class LifeProgressPanel extends JPanel {
    private static LifeProgressPanel INSTANCE;
    JProgressBar progressBar;
    JLabel iconLabel;

    static {
        LifeProgressPanel.INSTANCE = new LifeProgressPanel();
    }

    public static LifeProgressPanel getInstance() {
        return LifeProgressPanel.INSTANCE;
    }

    /**
     * The constructor is public, but refreshLife always updates the static instance, so other
     * instances stay untouched.
     */
    public LifeProgressPanel() {
        this.progressBar = new JProgressBar();
        this.iconLabel = new JLabel();
        this.progressBar.setToolTipText(Messages.lookup("vpn", "clientConnectionLife"));
        this.iconLabel.setIcon(ButtonIcons.getIcon("life"));
        this.setLayout(new BorderLayout());
        this.add(this.progressBar, "Center");
        this.add(this.iconLabel, "West");
        this.setVisible(false);
    }

    public void updateProgress(final long current, final long max) {
        // Both values become whole seconds and the bar shows time remaining. Example: max 60000 ms
        // and current 15000 ms give a maximum of 60 and a value of 45.
        final int max_ = (int) (max / 1000L);
        this.progressBar.setMaximum(max_);
        this.progressBar.setValue(max_ - (int) (current / 1000L));
        final long remnant = max - current;
        // Tooltips change only for a positive max; the remaining time goes negative once current
        // passes max.
        if (max > 0L) {
            final String tooltip = Messages.lookup("vpn", "clientConnectionLife") + ":" + CommonUtils.formatDuration(remnant) + "(Max:" + CommonUtils.formatDuration(max) + ")";
            this.progressBar.setToolTipText(tooltip);
            this.iconLabel.setToolTipText(tooltip);
        }
    }

    public void refreshLife() {
        if (ClientSettings.getInstance().isClientMode()) {
            if (ClientSettings.getInstance().getRetryDelay() > 0L) {
                // Elapsed milliseconds since the last heartbeat recorded in ClientSettings.
                final long current = System.currentTimeMillis() - ClientSettings.getInstance().getLastHeartbeat();
                ClientSettings.getInstance().setLastSeenTime(current);
                getInstance().setVisible(true);
                getInstance().updateProgress(current, ClientSettings.getInstance().getRetryDelay());
                if (current > ClientSettings.getInstance().getRetryDelay()) {
                    // Posted on every call while the elapsed time exceeds the delay, not just
                    // once.
                    EventMessage.postEvent(1002);
                }
            }
            else {
                getInstance().setVisible(false);
            }
        }
    }
}
