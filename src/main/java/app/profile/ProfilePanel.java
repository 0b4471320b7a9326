/*
 * Shows and edits the signed-in user's profile: user name (read-only), password with confirmation,
 * an optional IP row, full name, e-mail and address. The shared instance from getInstance() builds
 * its form once and registers with EventDispatcher, so profile events reach onVpnEvent(). A
 * user-info event refills the form through fillFields() from ClientSettings' current user, and an
 * update-result event shows a success or error dialog. The OK button (labelled apply) checks the
 * inputs and sends them as Properties through L2tpUserInfoHandler. The cancel button (labelled
 * refresh) requests fresh user info on a background thread.
 */
package app.profile;

import events.EventBase;
import events.StatusListener;
import app.l2tp.message.L2tpUserInfoHandler;
import app.logging.LogConfig;
import app.fenbenia.Ipv4AddressFieldAdapter;

import com.elviro.common.CommonUtils;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.common.ui.DocumentUtils;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.ProgressPanel;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.gui.VpnMainFrame;

import i18n.Messages;

import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ProfilePanel extends OkCancelPanel  implements StatusListener{
	private static Logger log = LogConfig.getLogger(ProfilePanel.class);

	private JTextField    userNameField           = new JTextField();
	private JTextField    passwordDisplayField   = new JTextField();
	private JPasswordField    passwordField       = new JPasswordField();
	private JPasswordField confirmPasswordField   = new JPasswordField();
	private Ipv4AddressFieldAdapter ipField       = new Ipv4AddressFieldAdapter();
	private JTextField    fullNameField           = new JTextField();
	private JTextField    emailField   = new JTextField();
	private JTextField    addressField   = new JTextField();
	private JTextField    detailField   = new JTextField();
	private User        user;
	private boolean        showIp;
	
	/**
	 * Created lazily by getInstance(); every later call returns this same panel.
	 */
	private static ProfilePanel instance=null;
	
	public static ProfilePanel getInstance()
	{
		if(instance==null)
		{
			instance = new ProfilePanel();
			// Registered only once, when the instance is first created, so a single panel receives
			// the dispatcher's events.
			EventDispatcher.getInstance().addListener(instance);
		}
		return instance;
			
	}

	private ProfilePanel() {
		// Runs the other constructor with showIp false, so the shared panel never shows the IP
		// row. This happens before buildPanel() reads showIp.
		this(false);
		this.user   = null;
		buildPanel();
		this.okButton.setText(Messages.lookup("apply"));
		this.cancelButton.setText(Messages.lookup("refresh"));
	}

	/**
	 * Unlike the private constructor, this one neither builds the form nor relabels the buttons;
	 * buildPanel() must be called separately.
	 */
	public ProfilePanel(boolean showIp) {
		this.user   = null;
		this.showIp = showIp;
	}

	public void buildPanel() {
		buttonPosition="North";
		super.buildPanel();

		// Each row puts its label in column 0 and its field in column 1, then resets gridx to 0
		// and moves gridy down one row.
		contentPanel.add(new JLabel(Messages.lookup("userName")), constraints);constraints.gridx++;
		contentPanel.add(userNameField, constraints);
		userNameField.setEnabled(false);
		
		JLabel passwordLabel=new JLabel(Messages.lookup("password")+"(*)");
		JLabel confirmPasswordlabel=new JLabel(Messages.lookup("confirmPassword")+"(*)");
		constraints.gridx=0;constraints.gridy++;
		contentPanel.add(passwordLabel, constraints);constraints.gridx++;
		contentPanel.add(passwordField, constraints);
		constraints.gridx=0;constraints.gridy++;
		contentPanel.add(confirmPasswordlabel, constraints);constraints.gridx++;
		contentPanel.add(confirmPasswordField, constraints);

		// showIp is read only here and in fillFields, so changing it through setShowIp after the
		// form is built does not add or remove the row.
		if(showIp) {
			constraints.gridx=0;constraints.gridy++;
			contentPanel.add(new JLabel("IP"), constraints);constraints.gridx++;
			contentPanel.add(ipField, constraints);
		}

		constraints.gridx=0;constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("fullName")+"(*)"), constraints);constraints.gridx++;
		// The text limits and character rules for the full name, e-mail and address fields come
		// from the DocumentUtils factories and the arguments passed here.
		fullNameField.setDocument(DocumentUtils.createLimitedDocument(100, ",=", true));
		contentPanel.add(fullNameField, constraints);
		
		constraints.gridx=0;constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("email")+"(*)"), constraints);constraints.gridx++;
		emailField.setDocument(DocumentUtils.createFilteredDocument(32, "_-.@", false));
		contentPanel.add(emailField, constraints);
		
		constraints.gridx=0;constraints.gridy++;
		contentPanel.add(new JLabel(Messages.lookup("address")+"(*)"), constraints);constraints.gridx++;
		addressField.setDocument(DocumentUtils.createLimitedDocument(200, ",=", true));
		contentPanel.add(addressField, constraints);

	}

	public void fillFields(User user) {
		try {
			this.user  = user;
			
			userNameField.setText(user.getUsername());
			// A stored password that starts with "ENC:" has those four characters stripped and the
			// rest decrypted; any other value is shown as it is.
			String encryedPassword=user.getPassword();
			if(user.getPassword().startsWith("ENC:")){
				encryedPassword=encryedPassword.substring(4);
				encryedPassword=PasswordEncryptor.getInstance().decrypt(encryedPassword);
			}
			// The same plain password fills both entry fields, so the form passes the match check
			// in onOk() until the user changes one of them.
			passwordDisplayField.setText(encryedPassword);
			passwordField.setText(encryedPassword);
			confirmPasswordField.setText(encryedPassword);
			ipField.setAddressLegacy(user.getIp());
			fullNameField.setText(user.getFullname());
			emailField.setText(user.getEmail());
			addressField.setText(user.getAddress());
			detailField.setText(user.getDetail());
			if(showIp==true)userNameField.setEditable(false);

		} catch (Exception ex) {
			// Any failure, including a null user or a null password, is only printed. Fields set
			// before the failure keep their new values.
			ex.printStackTrace();
		}

	}


	public boolean isShowIp() {
		return showIp;
	}

	public void setShowIp(boolean flg) {
		showIp = flg;
	}
	public void onVpnEvent(EventBase eb) {
		// 17: result of a personal info update, 15: user info received
		if(eb.getSubtype()==17){
			// Any status other than -1 is reported as success.
			if(eb.getStatus()==-1){
				JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn","modifyPersonalInfoError"),Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);
			}else {
				JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("vpn","modifyPersonalInfoSuccess"),Messages.lookup("message"), JOptionPane.INFORMATION_MESSAGE);
			}
			
		}else if(eb.getSubtype()==15){
			// Refills the form from the current user in ClientSettings rather than from data
			// carried by the event.
			fillFields(ClientSettings.getInstance().getCurrentUser());
		}
	}
	protected void onCancel(){
		 // Runs off the calling thread, so the two-second sleep below does not block the button
		 // handler.
		 new Thread(new Runnable() {
				public void run() {
					ProgressPanel pp=ProgressPanel.getInstance(Messages.lookup("refresh")+"...");
					VpnMainFrame.getInstance().setGlassPane(pp);
					pp.showProgress();
					L2tpUserInfoHandler.sendInfoRequest();
					// The progress overlay stays up for a fixed 2000 ms whether or not a reply has
					// arrived; the form itself is refilled later by the subtype 15 event.
					CommonUtils.sleep(2000L);
					ProgressPanel.getInstance(Messages.lookup("refresh")+"...").hideProgress();
				}
			}).start();		
	}
	
	/**
	 * Validates the fields in order and stops at the first failure, showing its own error dialog.
	 * Nothing is sent unless every check passes.
	 */
	protected void onOk(){
		String password=passwordField.getText().trim();
		String repassword=confirmPasswordField.getText().trim();
		String email=emailField.getText().trim();
		String fullName=fullNameField.getText().trim();
		String address=addressField.getText().trim();
		// Both passwords are trimmed, so leading and trailing spaces never count. The password
		// must be non-empty and identical to the confirmation.
		if(password.equals("")||!password.equals(repassword.trim())){
			JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("inputPassword"),Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Requires an "@" at index 2 or later. For example, "ab@x" passes (index 2), while "a@x"
		// (index 1) and a value with no "@" (index -1) fail.
		if(email.equals("")||email.indexOf("@")<2){
			JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("inputEmail"),Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);	
			return;
		}
		// Requires at least 2 characters after trimming; the empty check is already covered by the
		// length test.
		if(fullName.equals("")||fullName.length()<2){
			JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("inputFullName"),Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Requires at least 3 characters after trimming.
		if(address.equals("")||address.length()<3){
			JOptionPane.showMessageDialog(VpnMainFrame.instance, Messages.lookup("inputAddress"),Messages.lookup("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}else{
			// The keys password, email, fullname and address are the names under which the values
			// are sent.
			Properties properties=new Properties();
			properties.put("password", password);
			properties.put("email", email);
			properties.put("fullname", fullName);
			properties.put("address", address);
			L2tpUserInfoHandler.sendVersionInfo(properties);
		}
		
	}


}
