/*
 * Configuration form for the FTP proxy, storing its values under the ftp_proxy object name, with
 * the three FTP option widgets disabled.
 */
package admin.gui;

public class FtpProxyPanel extends ProxyConfigBase{

    public FtpProxyPanel() {
        super();
        try{
            initLayout();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    void initLayout() throws Exception{
        // The object name and title are set before the base initLayout runs.
        configStore.setObjectName("ftp_proxy");
        this.setName("Ftp proxy config");
        super.initLayout();
    }

    @Override
    public void buildPanel(){
        super.buildPanel();
        ftpOptionOne.setEnabled(false);
        ftpOptionTwo.setEnabled(false);
        ftpOptionThree.setEnabled(false);
    }

    @Override
    public void loadSettings(){
        super.loadSettings();
    }

    public static void main(String[] args) {
        showInFrame(new HttpProxyConfig());
    }
}
