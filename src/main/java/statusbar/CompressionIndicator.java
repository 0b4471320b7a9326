/*
 * Status-bar singleton showing how many bytes compression has handled. refresh does nothing unless
 * this node is a cluster peer. Compression counts as supported in client mode only when SSL is
 * enabled, and otherwise only when the compress feature flag is on. When compression is not
 * supported, updateDisplay turns compression off globally, forces the settings combo to index 1
 * and locks it, and greys out the icon.
 */
package statusbar;

import i18n.Messages;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.gui.ButtonIcons;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import compress.CleverCompress;

import features.FeatureFlags;

import ports.VpnSettingsPanel;

public class CompressionIndicator extends JPanel {
    /**
     * Built eagerly in the static initializer, so getInstance never returns null.
     */
    private static CompressionIndicator INSTANCE;
    private JLabel iconLabel;

    static {
        CompressionIndicator.INSTANCE = new CompressionIndicator();
    }

    public static CompressionIndicator getInstance() {
        return CompressionIndicator.INSTANCE;
    }

    private CompressionIndicator() {
        this.iconLabel = new JLabel();
        this.setLayout(new FlowLayout());
        this.iconLabel.setIcon(ButtonIcons.getIcon("compress"));
        this.iconLabel.setToolTipText(Messages.lookup("compression"));
        this.add(this.iconLabel);
    }

    public void refresh() {
        if (!ClientSettings.getInstance().isClusterPeer()) {
            // When not a cluster peer, the display and compression setting are left untouched.
            return;
        }
        if (ClientSettings.getInstance().isClientMode()) {
            if (!ClientSettings.getInstance().isSslEnabled()) {
                this.updateDisplay(false);
                return;
            }
        }
        else if (!FeatureFlags.getInstance().isCompressEnabled()) {
            this.updateDisplay(false);
            return;
        }
        this.updateDisplay(true);
    }

    private void updateDisplay(final boolean supported) {
        if (supported) {
            this.iconLabel.setEnabled(true);
            // The label shows saved plus inflated bytes. The tooltip splits them, with ∧ for saved
            // and ∨ for inflated.
            this.iconLabel.setText(CommonUtils.formatBytes((double) (CleverCompress.getBytesSaved() + CleverCompress.getBytesInflated())) + "B");
            this.iconLabel.setToolTipText(Messages.lookup("vpn", "compressionSaveBandwidth") + ": (∧" + CommonUtils.formatBytes((double) CleverCompress.getBytesSaved()) + "B" + "  ∨" + CommonUtils.formatBytes((double) CleverCompress.getBytesInflated()) + "B)");
        }
        else {
            // Compression is turned off globally, not only in the display.
            CleverCompress.setCompressionEnabled(false);
            VpnSettingsPanel.getInstance().getCompressionComboBox().setSelectedIndex(1);
            VpnSettingsPanel.getInstance().getCompressionComboBox().setEnabled(false);
            this.iconLabel.setEnabled(false);
        }
    }
}
