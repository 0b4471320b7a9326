/*
 * Runs an endless watchdog thread that probes the vm server in two ways on every pass: a JALRERO
 * name lookup through checkDdns and a reachability test through pingServer. It keeps a
 * consecutive-failure counter for each probe and sleeps CHECK_INTERVAL_MS between passes. When
 * either counter goes above two, notifyAdmin asks VmCommandClient to reboot, clears both counters
 * and mails the configured address. The server name, the command endpoint and the recipient are
 * read from tordato.properties once, in the constructor.
 */
package tordato;

import app.settings.SettingStore;

import app.logging.LogConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.jalrero.JalreroClient;
import com.elviro.common.CommonUtils;
import mail.MailSender;

import org.apache.log4j.Logger;

/**
* Monitors the command server: checks the JALRERO lookup and ping, and after more than
* two failures in a row reboots the vm and mails the administrator.
*/

public class TordaTo extends Thread {
    private static Logger LOG = LogConfig.getLogger(TordaTo.class);
    /**
     * The default is 300000 ms. The field is public and not final, so it can be changed before
     * start to alter the cycle.
     */
    public static long CHECK_INTERVAL_MS = 5*60*1000;//缺省每五分钟检查一次
    private String vmServer = "vmserver.example";
    /**
     * Counts consecutive failures; it drops back to 0 on any successful check and in notifyAdmin.
     */
    public int jalreroFailures = 0;
    public int pingFailures = 0;
    public VmCommandClient commandClient = null;
    private List<String> adminEmails = new ArrayList<String>();
    SettingStore config = null;
    public TordaTo() {
        // The values read here stay fixed for the thread's lifetime, whereas the mail settings are
        // looked up again on each notifyAdmin call.
        config = new SettingStore("tordato.properties");
        vmServer = config.getString("vmserver");
        commandClient=new VmCommandClient(config.getString("master"),config.getEncryptedString("key","bad"),
                                          config.getEncryptedString("hash","bad"),config.getInt("masterport",5656));
        adminEmails.add(config.getString("adminemail"));
    }
    /**
     * Resolves a dummy name through the vm server; only error code 4 counts as a failure.
     */
    public boolean checkDdns() {
        String name = "dummyDDNS";
        String address = null;
        try {
            // If this throws, address stays null, so the result then depends only on the error
            // code recorded for the name.
            address = JalreroClient.getInstance().resolveVia(name, false, vmServer);
        } catch (Exception ex0) {
            LOG.error(ex0, ex0);
        }

        if (address == null) {
            // A null result with any other code still counts as healthy, so only code 4 raises
            // jalreroFailures.
            if (JalreroClient.getInstance().getErrorCode(name) == 4) {
                return false;
            } else {
                return true;
            }
        }
        // fine.
        return true;
    }
    /**
     * Pings the vm server; lookup and I/O errors count as reachable.
     */
    public boolean pingServer() {
        try {
            InetAddress ia = InetAddress.getByName(vmServer);
            // Waits up to 5000 ms; a false result here is the only way a ping counts as failed.
            return ia.isReachable(5000);
        } catch (UnknownHostException ex0) {
            LOG.error(ex0, ex0);
            return true;
        } catch (IOException ex0) {
            LOG.error(ex0, ex0);
            return true;
        }
    }
 /**
   * Reboots the vm and mails the administrator.
   * @param msg 
   */
    
    private void notifyAdmin(String msg) {
        // The reboot is requested first, so a mail failure below cannot stop it. Both counters are
        // cleared before mailing, so the next alert needs three fresh failures even if sending
        // throws.
        commandClient.reboot();
       // 重置

        jalreroFailures = 0;
        pingFailures = 0;       
        try {
            String[] recipients = adminEmails.toArray(new String[0]);
            // Adds the alert time on a new line under the counter summary.
            msg = msg + "\r\n" + CommonUtils.getTimeString(3);
            MailSender.getInstance().sendMail(
                    recipients,
                    "The vm need to reboot",
                    msg,
                    config.getString("from"),
                    config.getString("usr"),
                    config.getEncryptedString("pwd", "ttt"),
                    config.getString("smtp"),
                    config.getString("port"),
                    config.getBoolean("ssl", false),
                    config.getBoolean("auth", true),
                    config.getBoolean("debug", false));
            LOG.info("Sent email to administrator");
        } catch (Exception ex0) {
            LOG.error(ex0, ex0);
        }        
    }
    
    @Override
    public void run() {
        // Each pass runs both checks, logs the counters, may alert, then sleeps. A failed lookup
        // does not skip the ping, and both counters advance on the same pass.
        while (true) {
            // check ddns server
            boolean ddnsok = checkDdns();
            if (!ddnsok) {
                jalreroFailures++;
                LOG.warn("The jalrero server("+vmServer+") does not work now!");

            }else{
                 jalreroFailures = 0;
            }
            
            // check ip server
            boolean ipok = pingServer();
            if (!ipok) {
                pingFailures++;
                LOG.warn("The server("+vmServer+") does not work now! No ping response.");
            }else{
                 pingFailures = 0;
            }
            
            String msg1 = "jalrero failure times: "+jalreroFailures+
                "     ip failure times: "+pingFailures;
            // Example: lookups failing on three passes in a row give counts 1, 2 and 3. The third
            // count exceeds 2 and triggers notifyAdmin about ten minutes after the first failure
            // at the default interval.
            LOG.info(msg1);
            // 如果服务出现错误三次或三次以上时，就需要通知管理员
            if (jalreroFailures > 2 ||pingFailures>2) {
                // 需要通知管理员并且重启机器的指令服务了
                notifyAdmin(msg1);
            }
            //下次检查
            CommonUtils.sleep(CHECK_INTERVAL_MS);
        }
    }
    public static void main(String[] args) {
        // main returns at once, and the started thread, being non-daemon, keeps the JVM running.
        new TordaTo().start();
    }
}
