/*
 * Drives online account registration: a shared form collects user details, sends them as a
 * Properties message, and waits for a status event that accepts or rejects them. getInstance
 * registers the panel with EventDispatcher on every call, and onCancel or a successful
 * registration removes it. onOk runs doRegister on a new thread behind a progress glass pane;
 * doRegister validates the input, sends it, copies the credentials into LoginDialog and polls
 * through waitForRegistration. onVpnEvent, called by the dispatcher, sets registrationRejected,
 * which the polling loop checks, and on success closes the form and hides the login dialog's
 * register button.
 */
package com.elviro.vpn.gui;

import app.logging.LogConfig;
import com.elviro.common.CommonUtils;
import com.elviro.common.ui.DocumentUtils;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.type.PeerInfo;
import i18n.Messages;
import events.EventBase;
import events.StatusListener;

import java.awt.Font;
import java.awt.Frame;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RegisterPanel extends OkCancelPanel implements StatusListener {
    private JLabel vpnServerLabel = new JLabel(Messages.lookup("vpn",
                "vpnServerHost"));
    private JTextField vpnServerField = new JTextField();

    private JTextArea noticeArea = new JTextArea(2, 50);
    private JLabel userNameLabel = new JLabel(Messages.lookup("userName") +
            "(*)");
    private JTextField userNameField = new JTextField();
    private JLabel passwordLabel = new JLabel(Messages.lookup("password") +
            "(*)");
    private JPasswordField passwordField = new JPasswordField();
    private JLabel confirmPasswordLabel = new JLabel(Messages.lookup(
                "confirmPassword") + "(*)");
    private JPasswordField confirmPasswordField = new JPasswordField();
    private JLabel fullNameLabel = new JLabel(Messages.lookup("fullName") + "(*)");
    private JTextField fullNameField = new JTextField();
    private JLabel emailLabel = new JLabel(Messages.lookup("email") + "(*)");
    private JTextField emailField = new JTextField();
    private JLabel addressLabel = new JLabel(Messages.lookup("address") + "(*)");
    private JTextField addressField = new JTextField();
    private static RegisterPanel instance = null;
    private boolean registrationRejected = false;

    public static RegisterPanel getInstance() {
        if (instance == null) {
            instance = new RegisterPanel();
        }

        EventDispatcher.getInstance().addListener(instance);

        return instance;
    }

    /**
     * Constructor
     */
    private RegisterPanel() {
        setName(Messages.lookup("vpn", "registerNewVPNAccount"));
        logger = LogConfig.getLogger(RegisterPanel.class);
        buildPanel();
    }

    /**
     * Fills the read-only server field from PeerInfo.getLocalInfo(); buildPanel leaves that field
     * empty, so it is set only when a caller invokes this.
     */
    public void fillVpnServerHost(){
        PeerInfo localInfo = PeerInfo.getLocalInfo();
        vpnServerField.setText(localInfo.getHostName());
    }
    /**
     * Builds the contents
     */
    @Override
    public void buildPanel() {
        super.buildPanel();

        Font defaultFont = new Font("", Font.PLAIN, 20);
        vpnServerLabel.setFont(defaultFont);
        contentPanel.add(vpnServerLabel, constraints);
        constraints.gridx++;
        vpnServerField.setFont(defaultFont);
        contentPanel.add(vpnServerField, constraints);
        vpnServerField.setEditable(false);
        constraints.gridx = 0;
        constraints.gridy++;

        // The notice spans both columns, and gridwidth goes back to 1 for the label and field rows
        // that follow.
        constraints.gridwidth = 2;
        noticeArea.setLineWrap(true);
        noticeArea.setWrapStyleWord(true);
        noticeArea.setText(Messages.lookup("vpn", "onlineregisterWarning"));
        contentPanel.add(noticeArea, constraints);
        constraints.gridy++;

        constraints.gridwidth = 1;

        contentPanel.add(userNameLabel, constraints);
        constraints.gridx++;
        userNameField.setDocument(DocumentUtils.createFilteredDocument(16, "_-",
                false));
        contentPanel.add(userNameField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;


        contentPanel.add(passwordLabel, constraints);
        constraints.gridx++;
        contentPanel.add(passwordField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;


        contentPanel.add(confirmPasswordLabel, constraints);
        constraints.gridx++;
        contentPanel.add(confirmPasswordField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        contentPanel.add(fullNameLabel, constraints);
        constraints.gridx++;
        fullNameField.setDocument(DocumentUtils.createLimitedDocument(100, ",=",
                true));
        contentPanel.add(fullNameField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        contentPanel.add(emailLabel, constraints);
        constraints.gridx++;
        emailField.setDocument(DocumentUtils.createFilteredDocument(32, "_-.@",
                false));
        contentPanel.add(emailField, constraints);
        constraints.gridx = 0;
        constraints.gridy++;

        contentPanel.add(addressLabel, constraints);
        constraints.gridx++;
        addressField.setDocument(DocumentUtils.createLimitedDocument(200, ",=",
                true));
        contentPanel.add(addressField, constraints);
    }

    @Override
    protected void onOk() {
        // Registration runs off the event thread so the progress pane can show while doRegister
        // blocks in modal dialogs and in its polling loop; hideProgress runs once doRegister
        // returns, whether it succeeded, failed validation or timed out.
        new Thread(new Runnable() {
                public void run() {
                    ProgressPanel progress = ProgressPanel.getInstance(Messages.lookup("vpn",
                                "registerNewVPNAccount") + "...");
                    CommonUtils.getRootFrame(instance).setGlassPane(progress);
                    progress.showProgress();
                    doRegister();

                    ProgressPanel progress1 = ProgressPanel.getInstance(Messages.lookup(
                                "vpn", "registerNewVPNAccount") + "...");
                    progress1.hideProgress();
                }
            }).start();
    }

    protected void doRegister() {
        String userName = userNameField.getText().trim();
        // The password is taken from the confirm field and checked against the password field
        // below, so both must match and be non-empty.
        String password = confirmPasswordField.getText().trim();
        String email = emailField.getText().trim();
        String fullName = fullNameField.getText().trim();

        // Checks run in order and stop at the first failure with an error dialog. The username
        // needs at least 3 characters after trimming.
        if (userName.equals("") || (userName.length() < 3)) {
            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                    Messages.lookup("inputUserName"), Messages.lookup("error"),
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        String address = addressField.getText().trim();

        if (
            (password.equals("") ||
                    !password.equals(passwordField.getText().trim()))) {
            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                    Messages.lookup("inputPassword"), Messages.lookup("error"),
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        // The @ must sit at index 2 or later: ab@x passes, a@x fails with index 1, and a missing @
        // gives -1 and fails.
        if (email.equals("") || (email.indexOf("@") < 2)) {
            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                    Messages.lookup("inputEmail"), Messages.lookup("error"),
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        // The full name needs 2 or more characters, and the address check after it needs 3 or
        // more.
        if (fullName.equals("") || (fullName.length() < 2)) {
            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                    Messages.lookup("inputFullName"), Messages.lookup("error"),
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        if (address.equals("") || (address.length() < 3)) {
            JOptionPane.showMessageDialog(VpnMainFrame.instance,
                    Messages.lookup("inputAddress"), Messages.lookup("error"),
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        // Ends the whole process with status -1, not just this form, when the lowercased combined
        // fields contain the checked word.
        if ((userName + "  " + email + " " + fullName + " " + address).toLowerCase()
                                                                          .indexOf("fuck") > 0) {
            logger.fatal("Detect fuck. System exit now.");
            System.exit( -1);
        }

        Properties newAccountForm = new Properties();
        newAccountForm.put("username", userName);

        newAccountForm.put("password", password);

        newAccountForm.put("email", email);

        newAccountForm.put("fullname", fullName);

        newAccountForm.put("address", address);

        // OK stays disabled while waiting and is enabled again by a rejection, a timeout or
        // onCancel. Clearing registrationRejected first keeps an earlier rejection from ending
        // this wait at once.
        okButton.setEnabled(false);
        registrationRejected = false;

        // send registration request
        MessageSender.send(newAccountForm);

        // Prefills the login dialog with the new credentials so the user can sign in after a
        // successful registration.
        LoginDialog.getInstance((Frame) null).getUserNameField()
                   .setText(userName);
        LoginDialog.getInstance((Frame) null).getPasswordField()
                   .setText(password);

        waitForRegistration();
    }

    // polls the connection state up to 20 times, 500 ms apart
    private boolean waitForRegistration() {
        // Each pass checks for a rejection before sleeping and for a state change after it, so the
        // wait lasts at most about 10 seconds (20 × 500 ms). An interrupt only cuts that pass's
        // sleep short.
        for (int i = 0; i < 20; i++) {
            try {
                if (registrationRejected) {
                    okButton.setEnabled(true);

                    return false;
                }

                Thread.sleep(500);
            } catch (InterruptedException ie) {
            }

            // Any state other than 5 ends the wait with true and leaves OK disabled.
            if (ClientSettings.getInstance().getConnectionState() != 5) {
                return true;
            }
        }

        // Reached only after all 20 passes saw state 5 and no rejection.
        okButton.setEnabled(true);

        JOptionPane.showMessageDialog(VpnMainFrame.instance,
                Messages.lookup("vpn", "registerTimeout"),
                Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);

        return false;
    }

    @Override
    protected void onCancel() {
        // Besides closing the form, cancel stops the VPN, resets the connection state to 0 and
        // unregisters the listener; a later getInstance call registers it again.
        okButton.setEnabled(true);

        super.onCancel();
        VpnController.getInstance().stopVpn();
        ClientSettings.getInstance().setConnectionState(0);
        EventDispatcher.getInstance().removeListener(this);
    }

    public void onVpnEvent(EventBase event) {
        // Only type 1 events matter. Subtype 12 carries the final result, and status -1 there is a
        // rejection shown with the event detail; subtype 10 with status -1 is also a rejection but
        // shows no dialog.
        if (event.getType() != 1) {
            return;
        }

        if (event.getSubtype() == 12) {
            if (event.getStatus() == -1) {
                registrationRejected = true;
                okButton.setEnabled(true);
                JOptionPane.showMessageDialog(VpnMainFrame.instance,
                        event.getDetail(), Messages.lookup("error"),
                        JOptionPane.ERROR_MESSAGE);
            } else {
                // On acceptance the state is reset to 0, which also ends the polling loop with
                // true if it is still running.
                ClientSettings.getInstance().setConnectionState(0);
                JOptionPane.showMessageDialog(VpnMainFrame.instance,
                        Messages.lookup("vpn", "createAccountSuccessfullyClient"),
                        Messages.lookup("message"), JOptionPane.INFORMATION_MESSAGE);

                // onCancel removes the listener again and stops the VPN, and then the login
                // dialog's register button is hidden.
                EventDispatcher.getInstance().removeListener(this);
                onCancel();
                LoginDialog.getInstance((Frame) null).getRegisterButton()
                           .setVisible(false);
            }
        } else if (
            (event.getSubtype() == 10) &&
                (event.getStatus() == -1)) {
            // Sets the flag read by waitForRegistration, which then returns false on its next
            // pass.
            registrationRejected = true;
            okButton.setEnabled(true);
        }
    }
}
