/*
 * Runs a USB key challenge-response check between client and server through numbered messages. The
 * server sends 504 when a peer must prove its key, and the client answers with 500 carrying its
 * user name. The server replies 501 with random bytes, which it stores in that user's UsbBindInfo.
 * The client returns 502 with an HMAC of those bytes, which the server recomputes from the stored
 * token key before replying 503 yes or no. handleMessage routes these headers. For any other
 * header on the server it acts as a gate: unknown peers pass only with a recent check or, on
 * Android with IMEI checking on, a matching device id.
 */
package app.dradevio;

import app.logging.LogConfig;
import app.net3.DatagramTransport;
import com.elviro.common.DelimitedParams;
import com.elviro.common.encrypt.Base64Util;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.MessageSender;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.server.UserRepository;
import i18n.Messages;

import java.io.IOException;
import java.net.DatagramPacket;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * UsbChallengeAuth - handle function of usb challenge response authentication
 */
public class UsbChallengeAuth {

	/**
	 * Built once in the static block; the constructor is private, so this is the only instance.
	 */
	private static UsbChallengeAuth instance;

	private static int authStatus = 0;

	private static Logger log = LogConfig.getLogger(UsbChallengeAuth.class);

	static {
		instance = new UsbChallengeAuth();
	}

	public static int getAuthStatus() {
		return authStatus;
	}

	public static UsbChallengeAuth getInstance() {
		return instance;
	}

	private UsbChallengeAuth() {
	}

	/**
	 * Returns true when the header is one of 500 to 504, or when the message may go on. Returns
	 * false when the message is stopped.
	 */
	public boolean handleMessage(int header, byte[] macAddr, String messageBody, byte[] key,
			DatagramPacket packet, DatagramTransport dt) {

		switch (header) {
		case 500:
			// challenge server
			if (log.isDebugEnabled()) {
				log.debug("CRA: verify client name");
			}
			sendChallenge(messageBody, packet, dt);
			break;

		case 501:
			// challenge client
			if (log.isDebugEnabled()) {
				log.debug("CRA: get challenge question");
			}
			answerChallenge(messageBody);
			break;

		case 502:
			// challenge server
			if (log.isDebugEnabled()) {
				log.debug("CRA: get challenge answer");
			}
			verifyAnswer(messageBody, packet, dt);
			break;

		case 503:
			// challenge client:
			String result = DelimitedParams.getString(messageBody, "result");
			if (log.isDebugEnabled()) {
				log.debug("CRA: get challenge result:" + result);
			}
			if (result.equals("yes")) {
				log.info("USB Challenge Response authentication is ok!");
				// Stamps the local key binding so its ten-second window starts, then lets the
				// connection continue.
				UsbKeyManager.getAltInstance().keyInfo.markAuthenticated();
				MessageSender.onDradeVioPassed();
			} else {
				log
						.info("USB Challenge Response Authentication is failed!");
				// On a refusal the connection state becomes 9 and a UsbKeyEvent is dispatched.
				ClientSettings.getInstance().setConnectionState(9);
				EventDispatcher.getInstance().dispatch(
						new UsbKeyEvent(3, -1, null,
								null));
			}
			break;

		case 504:
			if (log.isDebugEnabled()) {
				log.debug("CRA: need to CRA");
			}

			// Records that a USB key is required, then starts the exchange by sending 500.
			ConfigManager.setBoolean("usbKey", true);
			sendPreChallengeRequest();
			break;

		default:
			// The client side never gates, and peers already known by MAC address always pass.
			if (ClientSettings.getInstance().isClientMode()) {
				return true;
			} else if (PeerInfo.findByMac(macAddr) != null) {
				return true;
			}
			// Only header 100 from an unknown peer is checked in detail; any other header gets a
			// 504 and is stopped.
			if (header == 100) {
				String userName = DelimitedParams.getString(messageBody, "username");
				UsbBindInfo bindInfo = KeyBindingStore.get(userName);
				String osName = DelimitedParams.getString(messageBody, "os.name");
				boolean useMobileAuth = ConfigManager.getBoolean(
						"useMobileIMEI", false);
				// In this branch the pid field of the binding holds the device id, compared
				// ignoring case, so "ab12" matches "AB12". A missing binding is refused without
				// any reply.
				if (useMobileAuth && osName != null
						&& osName.equalsIgnoreCase("Android")) {
					String mobileDeviceId = DelimitedParams.getString(messageBody, "IMEI");
					if (bindInfo == null) {
						log.warn("Can't find the mobile device bind information for user name:"
								+ userName);
						return false;
					}

					if (mobileDeviceId != null
							&& mobileDeviceId.equalsIgnoreCase((bindInfo
									.getUsbPid()))) {
						return true;
					} else {
						log
								.warn("The mobile or tablet device want to login, but the IMEI error, the IMEI is "
										+ mobileDeviceId
										+ "\n"
										+ "The user name :" + userName);
						MessageSender.sendReply(macAddr,
								-5,
								"The mobile or tablet device id is not correct!", packet,
								dt);
					}
					return false;
				} else {
					if (bindInfo == null) {
						log.warn("Can't find usb bind information for user name:"
								+ userName);
						sendNeedAuth(packet, dt);
						return false;
					}

					// The login passes only within ten seconds of a successful 502 check, so the
					// client must log in promptly after receiving 503 yes.
					if (bindInfo.isRecentlyAuthed()) {
						return true;
					} else {
						sendNeedAuth(packet, dt);
						return false;
					}
				}
			} else {
				sendNeedAuth(packet, dt);
			}

			return false;
		}

		return true;
	}

	public void sendNeedAuth(DatagramPacket packet,
			DatagramTransport dt) {
		if (log.isDebugEnabled()) {
			log.debug("CRA: send need to auth to client");
		}
		MessageSender.send(packet.getAddress(), packet.getPort(),
				504, "", dt);
	}

	public void sendPreChallengeRequest() {
		PeerInfo localInfo = PeerInfo.getLocalInfo();
		if (log.isDebugEnabled()) {
			log.debug("CRA: send REQUEST_PRE_CHALLENGE_REQUEST to server:"
					+ localInfo.getGatewayAddress().getHostAddress() + "/"
					+ localInfo.getTimeout());
		}
		
		UsbKeyManager usbKeyManager = UsbKeyManager.getAltInstance();

		String userName = usbKeyManager.getUserName();

		// The name read from the key must equal the display name. Otherwise the state is set to 9,
		// a warning dialog is shown, and nothing is sent.
		if (!userName.equals(localInfo.getDisplayName())) {
			ClientSettings.getInstance().setConnectionState(9);
			JOptionPane
					.showMessageDialog(
							null,
							"Please input correct user name which must be same as the name in USB key.",
							Messages.lookup("warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		String msg = "username=" + userName;

		MessageSender.send(localInfo, localInfo
				.getGatewayAddress(), localInfo.getTimeout(),
				500, msg, null);
	}

	public void sendChallenge(String challenge, DatagramPacket packet,
			DatagramTransport dt) {

		// The name must be found both in the user repository and in the key binding store; if
		// either lookup fails, 503 no is sent instead of a challenge.
		boolean checkName = true;
		String userName = DelimitedParams.getString(challenge, "username");
		if (UserRepository.findUser(userName) == null) {
			log.warn("Can't find the user name(" + userName + ") in database");
			checkName = false;
		}
		UsbBindInfo bindInfo = KeyBindingStore.get(userName);
		if (bindInfo == null) {
			log.warn("Can't find the user name(" + userName
					+ ") in usb key store.");
			checkName = false;
		}

		if (checkName) {
			byte[] rand = UsbKeyManager.getInstance().randomBytes();
			// Replaces any earlier challenge, so only the latest 501 can be answered.
			bindInfo.setChallenge(rand);
			String encodeRand = Base64Util.getDefaultInstance().encodeBytes(
					rand);
			String randDesc = "random=" + encodeRand;
			MessageSender.send(packet.getAddress(), packet.getPort(),
					501, randDesc, dt);
		} else {
			MessageSender.send(packet.getAddress(), packet.getPort(),
					503, "result=no", dt);
		}
	}

	/**
	 * Decodes the base64 challenge, runs the HMAC on key slot 1 into a 16-byte result, and sends
	 * that result with the key's user name as 502. An IOException is only logged, so no answer is
	 * sent.
	 */
	public void answerChallenge(String random) {
		try {
			String challenge = DelimitedParams.getString(random, "random");
			byte[] source = Base64Util.getDefaultInstance().hashToString(
					challenge);
			byte[] dest = new byte[16];
			UsbKeyManager.getAltInstance().hmac(1, source, 16,
					dest);

			PeerInfo localInfo = PeerInfo.getLocalInfo();
			String answerStr = "answer="
					+ Base64Util.getDefaultInstance().encodeBytes(dest) + ","
					+ "username" + "="
					+ UsbKeyManager.getAltInstance().getUserName();

			MessageSender.send(localInfo,
					localInfo.getGatewayAddress(), localInfo
							.getTimeout(),
					502, answerStr, null);
		} catch (IOException e) {
			log.error(e, e);
		}

	}

	public void verifyAnswer(String answer, DatagramPacket packet,
			DatagramTransport dt) {
		// While an import is under way the answer is dropped without any reply.
		if (KeyBindingStore.isImporting())
			return;
		// Holds the store lock across the lookup, the challenge read and the challenge clear.
		synchronized (KeyBindingStore.lock) {
			String clientAnswer = DelimitedParams.getString(answer, "answer");
			String keyUserName = DelimitedParams.getString(answer, "username");
			UsbBindInfo bindInfo = KeyBindingStore.get(keyUserName);
			if (bindInfo == null) {
				log.warn("Can't find usb bind information for user name:"
						+ keyUserName);
				MessageSender.send(packet.getAddress(),
						packet.getPort(),
						503, "result=no", dt);
				return;
			}
			byte[] rand = bindInfo.getChallenge();
			// Clears the challenge before comparing, so each challenge is checked once. A repeated
			// 502 finds null and gets 503 no.
			bindInfo.setChallenge(null);
			if (rand == null || bindInfo.getTokenKey() == null) {
				log.info("USB auth failed! The user name is:"
						+ bindInfo.getUserName());

				MessageSender.send(packet.getAddress(),
						packet.getPort(),
						503, "result=no", dt);
				return;
			}
			// Uses the token key string's bytes in the platform default charset as the HMAC key.
			byte[] key = bindInfo.getTokenKey().getBytes();

			byte[] pad = new byte[32];
			byte[] realAnswer = new byte[16];
			// Runs the HMAC over the 16 challenge bytes with a 32-byte pad buffer and writes a
			// 16-byte result, the same length as the client's output.
			UsbKeyManager.getInstance().softHmac(rand, 16, key, key.length, pad,
					realAnswer);

			// The trimmed base64 text must equal the client's answer exactly.
			String base64Encode = Base64Util.getDefaultInstance().encodeBytes(
					realAnswer).trim();
			if (log.isDebugEnabled()) {
				log.debug("CRA: expected answer:" + base64Encode);
				log.debug("CRA: client answer:" + clientAnswer);
			}
			if (base64Encode.equals(clientAnswer)) {
				bindInfo.markAuthenticated();
				log.info("USB auth ok! The user name is:"
						+ bindInfo.getUserName());
				MessageSender.send(packet.getAddress(),
						packet.getPort(),
						503, "result=yes", dt);
			} else {
				log.info("USB auth failed! The user name is:"
						+ bindInfo.getUserName());

				MessageSender.send(packet.getAddress(),
						packet.getPort(),
						503, "result=no", dt);
			}
		}
	}
}
