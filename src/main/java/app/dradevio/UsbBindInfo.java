/*
 * Holds one user's USB key binding: user name, device pid, user and SO pins, token key and mobile
 * flag, together with the challenge bytes last issued to that user and the time of their last
 * successful check. The text fields are filled by loadFromParams or the setters. The challenge is
 * set and consumed by the challenge-response code. markAuthenticated and isRecentlyAuthed form a
 * ten-second window after a passed check.
 */
package app.dradevio;

import com.elviro.common.DelimitedParams;

public class UsbBindInfo {

	private String userName = ""; 
	
	private String usbPid = "";
	
	private String userPin = "";

	private String soPin = "";

	private String tokenKey = "";

	private boolean mobile = false;
	
	private byte[] challenge;
	
	private long lastAuthTime = 0;
	
	/**
	 * Compares the elapsed time since markAuthenticated with 10,000 ms. For example, marked at
	 * t=5,000 and checked at t=14,000 gives 9,000, so the result is true. Before any mark
	 * lastAuthTime is 0, so the gap is the whole clock value and the result is false.
	 */
	public boolean isRecentlyAuthed() {
		long delt = System.currentTimeMillis() - lastAuthTime;
		if (delt <= 1000 * 10)
			return true;
		else
			return false;
	}
	
	public void markAuthenticated() {
		lastAuthTime = System.currentTimeMillis();
	}

	public byte[] getChallenge() {
		return challenge;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	/**
	 * Overwrites every field from the keys username, pid, userpin, sopin, tokenkey and mobile.
	 * Mobile falls back to false when the key is absent.
	 */
	public void loadFromParams(String params) {
		userName = DelimitedParams.getString(params, "username");
		usbPid = DelimitedParams.getString(params, "pid");
		userPin = DelimitedParams.getString(params, "userpin");
		soPin = DelimitedParams.getString(params, "sopin");
		tokenKey = DelimitedParams.getString(params, "tokenkey");
		mobile = DelimitedParams.getBoolean(params, "mobile", false);
	}

	/**
	 * Leaves out the username part only when userName is null. The pins and token key appear in
	 * the text as they stand.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		if(userName == null){
		sb.append("pid=" + usbPid + ",userpin=" + userPin + ",sopin=" + soPin
				+ ",tokenkey=" + tokenKey + ",mobile=" + mobile);
		}else{
		sb.append("username=" + userName + ",pid=" + usbPid + ",userpin="
				+ userPin + ",sopin=" + soPin + ",tokenkey=" + tokenKey
				+ ",mobile=" + mobile);
		}
		return sb.toString();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUsbPid() {
		return usbPid;
	}

	public void setUsbPid(String usbPid) {
		this.usbPid = usbPid;
	}

	public String getUserPin() {
		return userPin;
	}

	public void setUserPin(String userPin) {
		this.userPin = userPin;
	}

	public String getSoPin() {
		return soPin;
	}

	public void setSoPin(String soPin) {
		this.soPin = soPin;
	}

	public String getTokenKey() {
		return tokenKey;
	}

	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}

	public boolean isMobile() {
		return mobile;
	}

	public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}

	/**
	 * A null or "*" pid counts as matching any device.
	 */
	public boolean isAnyDevice() {
		if (this.getUsbPid() == null || this.getUsbPid().equals("*")) {
			return true;
		} else {
			return false;
		}
	}
}
