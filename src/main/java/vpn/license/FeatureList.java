/*
 * Fills a two-column property table with the features the current license grants, reading each
 * value from the shared FeatureFlags singleton. The dialog opened from the license panel calls
 * loadFeatures before showing the table, so every row is rebuilt from the flags as they stand at
 * that moment.
 */
package vpn.license;

import features.FeatureFlags;

import com.elviro.common.CommonUtils;

import i18n.Messages;

import proposal.Proposal2;

import pagination.PropertyPanel;

public class FeatureList extends PropertyPanel {

    private static FeatureList instance = new FeatureList();

    public static FeatureList getInstance() {
        return instance;
    }

    private FeatureList() {
        super();
        this.setName(Messages.lookup("vpn", "featureList"));
        this.setColumnHeader(0, Messages.lookup("feature"));
        this.setColumnHeader(1, Messages.lookup("description"));
    }

    public void loadFeatures() {
        // Clearing first keeps repeated loads from appending a second copy of every row.
        model.clearRows();
        model.addRow(new Proposal2("UDP " + Messages.lookup("protocol"), Messages.lookup("trueString")));
        // The status value's string form plus "String" forms the message key, so a status of true
        // looks up "trueString", the same key the fixed UDP row uses.
        model.addRow(new Proposal2("TCP " + Messages.lookup("protocol"), Messages.lookup(FeatureFlags.getInstance().getTcpStatus() + "String")));
        model.addRow(new Proposal2("SSL/TLS " + Messages.lookup("protocol"), Messages.lookup(FeatureFlags.getInstance().getSslTlsStatus() + "String")));
        model.addRow(new Proposal2(Messages.lookup("compression"), Messages.lookup(FeatureFlags.getInstance().getCompressionStatus() + "String")));

        // A speed of 0 reads as unlimited; any other value is shown as whole megabits, e.g. 10
        // becomes "10 Mbps".
        int upload = FeatureFlags.getInstance().getUploadSpeed();
        model.addRow(new Proposal2(Messages.lookup("vpn", "uploadSpeed"),
                (upload == 0 ? Messages.lookup("unlimited") : upload + " Mbps")));
        int download = FeatureFlags.getInstance().getDownloadSpeed();
        model.addRow(new Proposal2(Messages.lookup("vpn", "downloadSpeed"),
                (download == 0 ? Messages.lookup("unlimited") : download + " Mbps")));

        long connectionLife = FeatureFlags.getInstance().getConnectionLife();
        model.addRow(new Proposal2(Messages.lookup("vpn", "clientConnectionLife"),
                (connectionLife == 0 ? Messages.lookup("unlimited") :
                    CommonUtils.formatBytes(connectionLife))));

        refresh();
    }
}
