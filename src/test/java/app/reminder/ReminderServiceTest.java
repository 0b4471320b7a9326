/*
 * Runs the password reminder report end to end against two local servers. One is an in-memory LDAP
 * directory holding users with chosen password ages and account control values; the other is a
 * small SMTP responder on its own thread that records each mail. The test fills a SettingStore
 * with both servers' addresses, hands it to the ReminderService singleton and runs the report. It
 * then waits for three mails: one to each of the two users expected to be reminded, and the report
 * to the admin.
 */
package app.reminder;

import static org.junit.Assert.*;

import app.settings.SettingStore;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

/**
 * The domain password report, read from a directory on this machine and mailed through an SMTP
 * server on this machine.
 */
public class ReminderServiceTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();
    private InMemoryDirectoryServer directory;
    private ServerSocket smtp;
    private final List<String> mails = new ArrayList<String>();

    /**
     * Returns a pwdLastSet value daysAgo days in the past: the milliseconds are shifted by the
     * fixed offset, then multiplied by 10000 into 100-nanosecond units. The L suffix matters: for
     * 35 days, 35 * 86400000 is 3024000000, which would overflow an int.
     */
    private static String pwdLastSet(int daysAgo) {
        return String.valueOf((System.currentTimeMillis() - daysAgo * 86400000L + 11644473600000L) * 10000);
    }

    private void user(String name, int daysAgo, int control) throws Exception {
        directory.add("dn: CN=" + name + ",DC=corp,DC=example", "objectClass: user", "sAMAccountName: " + name,
                "mail: " + name + "@corp.example", "pwdLastSet: " + pwdLastSet(daysAgo), "userAccountControl: " + control);
    }

    /** Answers every SMTP command and keeps the recipients and text of each mail. */
    private void serveSmtp() {
        // Serves one connection at a time and turns each into one entry of mails; the loop only
        // ends when stopServers closes the socket and accept throws.
        try {
            while (true) {
                Socket s = smtp.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.print("220 ok\r\n");
                out.flush();
                StringBuilder mail = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    // After 354, every line up to the lone "." is mail text; the "." line then
                    // falls through and gets the 250 that ends the data.
                    if (line.startsWith("DATA")) {
                        out.print("354 go\r\n");
                        out.flush();
                        while (!(line = in.readLine()).equals(".")) mail.append(line).append('\n');
                    } else if (line.startsWith("RCPT")) {
                        mail.append(line).append('\n');
                    }
                    out.print(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                    out.flush();
                }
                // The client closing the connection (readLine returning null) ends one mail; the
                // list is locked because the test thread reads it.
                synchronized (mails) {
                    mails.add(mail.toString());
                }
                s.close();
            }
        } catch (Exception e) {
            // closed
        }
    }

    @Before
    public void startServers() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example");
        // No schema, so entries may use attributes such as sAMAccountName and pwdLastSet without
        // schema checks.
        config.setSchema(null);
        // The same bind DN and password go into the settings below as domainUser and domainPwd.
        config.addAdditionalBindCredentials("CN=admin,DC=corp,DC=example", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: DC=corp,DC=example", "objectClass: domain", "dc: corp");
        // By the assertions, only soon (35 days) and expired (43 days) are mailed; later is too
        // recent, and disabled and neverexpires differ from them only in control value.
        user("soon", 35, 512);
        user("expired", 43, 512);
        user("later", 2, 512);
        user("disabled", 40, 514);
        user("neverexpires", 40, 0x10200);
        directory.startListening();
        smtp = new ServerSocket(0);
        new Thread() {
            public void run() {
                serveSmtp();
            }
        }.start();
    }

    @After
    public void stopServers() throws Exception {
        directory.shutDown(true);
        smtp.close();
    }

    @Test
    public void expiringPasswordsAreMailedToAdminAndUsers() throws Exception {
        SettingStore settings = new SettingStore("pwdreminder-test.properties");
        settings.setString("domain", "corp.example");
        settings.setString("domainControler", "127.0.0.1:" + directory.getListenPort());
        settings.setString("domainUser", "CN=admin,DC=corp,DC=example");
        settings.setEncryptedString("domainPwd", "secret");
        settings.setString("adminEmail", "admin@corp.example");
        settings.setString("from", "reminder@corp.example");
        settings.setString("sendToUser", "true");
        settings.setString("smtpHost", "127.0.0.1");
        settings.setString("smtpPort", String.valueOf(smtp.getLocalPort()));
        ReminderService.getInstance().setSettings(settings);
        ReminderService.getInstance().runReport();

        // Mails arrive from the SMTP thread, so the test polls up to 50 times at 100 ms, five
        // seconds in all, before checking.
        for (int i = 0; i < 50 && mails.size() < 3; i++) {
            Thread.sleep(100);
        }
        synchronized (mails) {
            assertEquals(3, mails.size());
            String all = mails.toString();
            assertTrue(all.contains("<soon@corp.example>") && all.contains("<expired@corp.example>"));
            // The third connection is the report, so both user mails are sent before it.
            String report = mails.get(2);
            assertTrue(report.contains("<admin@corp.example>"));
            assertTrue(report.contains("<td>soon</td>") && report.contains("<td>expired</td>"));
            assertFalse(all.contains("later") || all.contains("disabled") || all.contains("neverexpires"));
        }
    }
}
