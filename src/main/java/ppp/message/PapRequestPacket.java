/*
 * Parses a body holding a length-prefixed user name followed by a length-prefixed password,
 * clamping both lengths to the bytes present.
 */
package ppp.message;

import com.elviro.common.ByteUtils;

public class PapRequestPacket extends Packet {
	public String userName;
	public String password;
	
	public PapRequestPacket(byte[] packet, int offset, int length){
		super(packet, offset, length);
	}
	
	@Override
	protected void parseBody(byte[] packet, int offset, int length) {
		payload = ByteUtils.copyRange(packet, offset, length);
		
		// For example, bytes 3,'b','o','b',2,'p','w' give user "bob", password offset 5 and
		// password "pw". If the user length runs past the end, the password is empty.
		int userLength = Math.min(payload[0] & 0xff, payload.length - 1);
		userName = new String(payload,1 , userLength);
		int passwordOffset = 1 + userLength + 1;
		int passwordLength = passwordOffset <= payload.length
				? Math.min(payload[1 + userLength] & 0xff, payload.length - passwordOffset) : 0;
		password = new String(payload, Math.min(passwordOffset, payload.length), passwordLength);
		
		if(log.isDebugEnabled())
			log.debug("user name:" + userName + "     password:******");
		
	}
	
	@Override
	public byte[] toBytes() {
		return super.toBytes();
	}
	
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
