package admin.gui;

import app.fenbenia.Ipv4AddressFieldAdapter;
import ui.BoundedNumberField;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SocksProxyPanel extends BaseConfigPanel{
    protected JLabel ipLabel = null;
    protected Ipv4AddressFieldAdapter ipField = null;

    protected JLabel portLabel = null;
    protected BoundedNumberField portField = null;

    protected JLabel versionLabel = null;
    protected JComboBox versionCombo = null;

    protected JLabel userLabel = null;
    protected JTextField userField = null;

    protected JLabel passwordLabel = null;
    protected JPasswordField passwordField = null;

    public SocksProxyPanel() {
        super();
        try{
            initLayout();
            // buildPanel is called from the constructor, so the form is ready as soon as the panel
            // exists.
            buildPanel();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void buildPanel(){
        super.buildPanel();
        //----------------------------------------------------------------------
        JLabel label = new JLabel("IP");
        ipField = new Ipv4AddressFieldAdapter();
        ipField.setAddressCompat("127.0.0.1");

        portLabel = new JLabel("Port");
        portField = new BoundedNumberField(false,65535L);
        // The port starts at 1080, the usual SOCKS port.
        portField.setText("1080");

        versionLabel = new JLabel("Version");
        String[] versions = {"Version(4)","Version(5)"};
        // Index 0 is Version(4), so version 4 is selected at first.
        versionCombo = new JComboBox(versions);

        userLabel = new JLabel("User");
        userField = new JTextField();
        userField.setText("user");

        passwordLabel = new JLabel("Password");
        passwordField = new JPasswordField();
        //----------------------------------------------------------------------
        formPanel.add(label, constraints);
        constraints.gridx++;
        formPanel.add(ipField, constraints);

        constraints.gridx++;
        formPanel.add(portLabel, constraints);

        constraints.gridx++;
        formPanel.add(portField, constraints);

        //----------------------------------------------------------------------
        constraints.gridx = 0;
        constraints.gridy++;
        formPanel.add(versionLabel, constraints);
        constraints.gridx++;
        formPanel.add(versionCombo, constraints);

        //----------------------------------------------------------------------
        constraints.gridx = 0;
        constraints.gridy++;
        formPanel.add(userLabel, constraints);
        constraints.gridx++;
        formPanel.add(userField, constraints);
        constraints.gridx++;
        formPanel.add(passwordLabel, constraints);
        constraints.gridx++;
        formPanel.add(passwordField, constraints);
    }


    public String getProxyType(){
        return null;
    }

    @Override
    void initLayout() throws Exception{
    }

    @Override
    public void loadSettings(){
    }

    @Override
    public void saveSettings(){
    }

}
