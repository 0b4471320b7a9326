/*
 * Feeds handleUserInfo a comma-separated key=value profile while the local peer holds a user name
 * and, in its extra info, the login password. The current user must then take its name and
 * password from the local peer and its address from the profile.
 */
package app.l2tp.message;

import static org.junit.Assert.*;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import org.junit.After;
import org.junit.Test;

/**
 * The profile the server sends (type 115) fills the client's personal information panel, with
 * the password the client logged in with.
 */
public class L2tpUserInfoHandlerTest {

	/**
	 * The local peer is shared global state; blanking both fields keeps this login out of other
	 * tests.
	 */
	@After
	public void restoreLocalPeer() {
		PeerInfo.getLocalInfo().setUserName("");
		PeerInfo.getLocalInfo().setExtraInfo("");
	}

	@Test
	public void theProfileFromTheServerKeepsTheLoginPassword() {
		ClientSettings.getInstance().setMode(1);
		// as the login dialog fills the local peer
		PeerInfo.getLocalInfo().setUserName("alice");
		PeerInfo.getLocalInfo().setExtraInfo("s3cret");

		L2tpUserInfoHandler.handleUserInfo("email=alice@example.test,fullname=Alice A,address=Street 1,version=1.0.0");

		User user = ClientSettings.getInstance().getCurrentUser();
		assertEquals("alice", user.getUsername());
		assertEquals("s3cret", user.getPassword());
		assertEquals("Street 1", user.getAddress());
	}
}
