/*
 * Runs the authentication steps of PPP negotiation for a client session found by local tunnel id.
 * negotiateAuth scans the client's configuration options and records each acceptable protocol
 * (0xc023, or 0xc223 with algorithm 5) in the session's pending control ids, then may answer with
 * createAuthConfig advising one of them. createChapChallenge stores 16 random bytes as the
 * session's pending data. verifyChapResponse later hashes those bytes with the identifier and the
 * stored password, so the challenge must be sent before a response is verified.
 */
package ppp.message;

import app.logging.LogConfig;


import app.ppp.ByteArrayOption;
import app.ppp.PppOption;
import app.ppp.ShortOption;

import app.l2tp.AuthRequest;
import app.l2tp.L2tpClientSession;

import app.user.UserStore;

import com.elviro.common.ByteUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

public class AuthPackets {
	private static Logger log = LogConfig.getLogger(AuthPackets.class);
	
	/**
	 * With isAll true, both options are added, PAP then CHAP. Otherwise only the one equal to p is
	 * added, and any other p yields a packet with no options, just the four-byte header.
	 */
	public static PppPacket createAuthConfig(boolean isAll ,short p) {
		List options = new ArrayList<PppOption>();
		// PAP
		if(isAll || p == (short) 0xc023)
			options.add(new ShortOption((byte) 3, (short) 0xc023));
		// CHAP with MD5
		if(isAll || p == (short) 0xc223){
			ByteArrayOption ao = new ByteArrayOption((byte) 3);
			ao.setValueParts(ByteUtils.shortToBytesBE((short) 0xc223),
					ByteUtils.byteToArray((byte) 5));
			options.add(ao);
		}

		OptionsPacket optionsPacket = new OptionsPacket((byte) 1, (byte) 0,
				options);
		return new PppPacket((short) 0xc021, optionsPacket);
	}
	
	public static PppPacket createChapChallenge(L2tpClientSession clientSession){
		ChapChallengePacket ccp = new ChapChallengePacket((byte) 1,(byte) 0);

		// The same 16 bytes are kept in the session because verifyChapResponse needs them to
		// rebuild the expected hash.
		Random rand = new SecureRandom();
		byte[] challenge = new byte[16];
		rand.nextBytes(challenge);
		
		clientSession.setPendingData(challenge);
		
		ccp.setChallengeLength((byte) 16);
		ccp.setChallenge(challenge);
		ccp.setName("qq");

		return new PppPacket((short) 0xc223, ccp);
	}
	
	public static boolean hasChapOption(L2tpClientSession clientSession){
		for(short p : clientSession.getPendingControlIds()){
			if(p == (short) 0xc223)
				return true;
		}
		return false;
	}
	
	public static boolean hasPapOption(L2tpClientSession clientSession){
		for(short p : clientSession.getPendingControlIds()){
			if(p == (short) 0xc023)
				return true;
		}
		return false;
	}
	
	
	public static PppPacket verifyChapResponse(AuthRequest authData){
		L2tpClientSession clientSession = L2tpClientSession.findByLocalTunnelId(authData.getTunnelId());
		boolean isAuth = false;
		ChapChallengePacket responsePacket = (ChapChallengePacket) authData.getPppPacket().getPayload();
		byte[] chapValue = responsePacket.getChallenge();

		String name = responsePacket.getName();
		byte[] pendingData = clientSession.getPendingData();

		// A null password means the name is unknown, which skips the hash and leads to a failure
		// reply with code 4.
		String password = UserStore.getInstance().getPassword(name);

		if (password != null) {
			// a hash of (identifier, password, challenge)
			byte[] target = ByteUtils.concat(
					ByteUtils.concat(
							responsePacket.getIdentifier(),
							password.getBytes()), pendingData);

			try {
				// The password bytes use the platform default charset. For example, identifier 7,
				// password "pw" and a 16-byte challenge form 19 input bytes, which hash to a
				// 16-byte digest compared with the peer's value.
				MessageDigest md = MessageDigest.getInstance("md5");
				byte[] expectedChapValue = md.digest(target);

				if(log.isDebugEnabled()){
					log.info("name:" + name);
					log.info("password:******");
					log.info("identifier:" + responsePacket.getIdentifier());
					log.info("challenge:" + ByteUtils.toHex(pendingData));
					log.info("response value:" + ByteUtils.toHex(chapValue));
					log.info("expected value:" + ByteUtils.toHex(expectedChapValue));

				}
				
				if (ByteUtils.arrayEquals(expectedChapValue, chapValue)) {
					isAuth = true;
					clientSession.setClientName(name);
				}
					
			} catch (Exception e) {
				// Any failure in this block is logged and leaves isAuth false, so the reply
				// reports failure.
				log.error(e, e);
			}
		}
		
		// The reply uses code 3 on a match and 4 otherwise, and carries the response's identifier.
		// With no challenge set, its body is empty and it serializes to the four-byte header.
		ChapChallengePacket ccp = new ChapChallengePacket(isAuth ? (byte) 3 : (byte) 4, authData.getPppPacket().getPayload().getIdentifier());
		PppPacket pp = new PppPacket((short) 0xc223, ccp);
		return pp;
	}

	public static PppPacket negotiateAuth(AuthRequest authData) {
		L2tpClientSession clientSession = L2tpClientSession.findByLocalTunnelId(authData.getTunnelId());
		OptionsPacket request = (OptionsPacket) authData.getPppPacket().getPayload();
		List<PppOption> options = (List<PppOption>) (List) request.getOptions();
		if (options == null || options.isEmpty())
			return null;

		PppPacket adviseConf = null;

		for (PppOption option : options) {
			byte[] values = option.getValue();

			if (option.getType() == 3) {
				if (ByteUtils.bytesToShortBEAt(values, 0) == (short) 0xc223) {
					// Only a length of 5 leaves room for the algorithm byte at values[2] after the
					// two protocol bytes; CHAP options of other lengths are ignored silently.
					if (option.getLength() == 5) {
						if (values[2] == 5)
							clientSession.getPendingControlIds().add((short) 0xc223);
						else
							log.warn("The client can't support CHAP with MD5.The client prefered algorithm: "
									+ values[2] + ".The client from :" + clientSession.getPublicAddress());
					}
				}
				
				if(ByteUtils.bytesToShortBEAt(option.getValue(), 0) == (short) 0xc023)
					clientSession.getPendingControlIds().add((short) 0xc023);
			}
		}

		if (authData.getPppPacket().getPayload().getCode() == 3) {
			// advise a single auth protocol that the client offered, PAP first
			if(hasPapOption(clientSession))
				adviseConf = createAuthConfig(false, (short) 0xc023);
			else if(hasChapOption(clientSession))
				adviseConf = createAuthConfig(false, (short) 0xc223);
		}

		return adviseConf;
	}
}
