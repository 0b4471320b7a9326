/*
 * Swing form that shows and edits the PPTP server's client address range, the MPPE 40-bit and
 * 128-bit key-size switches, and two offered DNS servers. The constructor creates the input
 * widgets, lays them out with buildPanel, names the panel, and fills it from the server config
 * through initData. onOk writes the widgets back into the same config object, saves it, reloads
 * the active servers and exits through onCancel. All reads and writes go through the single
 * PptpServerManager instance.
 */
package pptp.ui;

import i18n.Messages;

import vpn.pptp.PptpConfig;
import vpn.pptp.PptpServerManager;

import com.elviro.common.ui.OkCancelPanel;

import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import app.fenbenia.Ipv4AddressField;

/**
 * Configuration panel for PPTP server.
 */
@SuppressWarnings({"serial"})
public class PptpConfigPanel extends OkCancelPanel
{
    private Ipv4AddressField startAddress;
    private Ipv4AddressField endAddress;
    private Ipv4AddressField firstDns;
    private Ipv4AddressField secondDns;
    private JCheckBox use128BitEncryption;
    private JCheckBox use40BitEncryption;

    public PptpConfigPanel()
    {
        // The widgets must exist before buildPanel runs, because buildPanel adds them to the grid.
        startAddress = new Ipv4AddressField();
        endAddress = new Ipv4AddressField();
        firstDns = new Ipv4AddressField();
        secondDns = new Ipv4AddressField();
        use128BitEncryption = new JCheckBox();
        use40BitEncryption = new JCheckBox();

        buildPanel();
        setName("PPTP" + Messages.serverSuffix() +
                Messages.lookup("config"));
        initData();
    }

    @Override
    public void buildPanel()
    {
        // The superclass call comes first, before constraints and contentPanel are used. Each row
        // below puts a label in column 0 and its input in column 1 by resetting gridx and
        // advancing gridy.
        super.buildPanel();

        constraints.fill = GridBagConstraints.BOTH;

        // start address
        contentPanel.add(new JLabel(
                Messages.lookup("vpn", "startAddress")),
                constraints);
        constraints.gridx++;
        contentPanel.add(startAddress, constraints);

        // end address
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(
                Messages.lookup("vpn", "endAddress")),
                constraints);
        constraints.gridx++;
        contentPanel.add(endAddress, constraints);

        // use 40 bit encryption 
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("40-bit" +
                Messages.serverSuffix() + Messages.lookup("encryption")),
                constraints);
        constraints.gridx++;
        contentPanel.add(use40BitEncryption, constraints);

        // use 128 bit encryption 
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel("128-bit" +
                Messages.serverSuffix() + Messages.lookup("encryption")),
                constraints);
        constraints.gridx++;
        contentPanel.add(use128BitEncryption, constraints);

        // DNS 
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(
                Messages.lookup("first") +
                Messages.serverSuffix() + "DNS"),
                constraints);
        constraints.gridx++;
        contentPanel.add(firstDns, constraints);

        // DNS 2 
        constraints.gridx = 0;
        constraints.gridy++;
        contentPanel.add(new JLabel(
                Messages.lookup("second2") +
                Messages.serverSuffix() + "DNS"),
                constraints);
        constraints.gridx++;
        contentPanel.add(secondDns, constraints);
    }


    @Override
    public void initData()
    {
        PptpConfig map =
            PptpServerManager.getInstance().getServerConfig();

        // range 
        List range = (List) map.getClientAddressRanges();
        // Only the first two range entries are shown. With fewer than two entries, fixed default
        // bounds fill both fields.
        if (range.size() >= 2)
        {
            startAddress.setAddress((String) range.get(0));
            endAddress.setAddress((String) range.get(1));
        }
        else
        {
            startAddress.setAddress("192.168.240.200");
            endAddress.setAddress("192.168.240.254");
        }

        // 128 bit
        use128BitEncryption.setSelected(map.getMppeKeySize128() == 1);

        // 40 bit
        use40BitEncryption.setSelected(map.getMppeKeySize40() == 1);

        // DNS 
        List dns = (List) map.getDnsServerAddresses();
        // Each DNS field is filled only when the list has an entry for it; otherwise it keeps its
        // current content. A key-size switch is ticked only when its setting equals exactly 1.
        if (dns.size() >= 1)
        {
            firstDns.setAddress((String) dns.get(0));
        }

        // DNS 
        if (dns.size() >= 2)
        {
            secondDns.setAddress((String) dns.get(1));
        }
    }

    @Override
    protected void onOk()
    {
        PptpServerManager man = PptpServerManager.getInstance();
        PptpConfig map = man.getServerConfig();

        // range 
        List range = (List) map.getClientAddressRanges();
        // The lists taken from the config are cleared and refilled in place, then stored under
        // their setting keys. The range therefore becomes exactly start, then end.
        range.clear();
        range.add(startAddress.getAddress());
        range.add(endAddress.getAddress());
        map.putSetting("IPv4.DestAddressRanges", range);

        // 128 bit
        map.putSetting("PPP.MPPEKeySize128",
                use128BitEncryption.isSelected() ? Integer.valueOf(1) : Integer.valueOf(0));

        // 40 bit
        map.putSetting("PPP.MPPEKeySize40",
                use40BitEncryption.isSelected() ? Integer.valueOf(1) : Integer.valueOf(0));

        // dns
        List dns = (List) map.getDnsServerAddresses();
        dns.clear();
        dns.add(firstDns.getAddress());
        // Both DNS fields are always stored, even when the second one is left blank.
        dns.add(secondDns.getAddress());
        map.putSetting("DNS.OfferedServerAddresses", dns);

        // save 
        man.saveConfig();
        // reload servers 
        man.loadActiveServers();
        // Exits through onCancel only after the config is saved and the active servers are
        // reloaded.
        onCancel();
    }
}
