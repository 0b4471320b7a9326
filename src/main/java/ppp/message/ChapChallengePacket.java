/*
 * Holds a CHAP body made of one length byte, a challenge or response value, and a trailing name.
 * It parses this body from received bytes and lays it out again for sending.
 */
package ppp.message;


import com.elviro.common.ByteUtils;

public class ChapChallengePacket extends Packet {
	public String name;

	public byte[] challenge;
	public byte challengeLength;

	public ChapChallengePacket(byte code,byte identifier){
		super(code,identifier,(byte[])null);		
	}
	
	public ChapChallengePacket(byte[] packet, int offset, int length) {
		super(packet, offset, length);
	}

	@Override
	protected void parseBody(byte[] packet, int offset, int length) {
		payload = ByteUtils.copyRange(packet, offset, length);

		challengeLength = payload[0];
		// The declared value length is read unsigned and clamped to the bytes present. For
		// example, a 10-byte body declaring 16 yields a 9-byte value and an empty name.
		int challengeSize = Math.min(challengeLength & 0xff, payload.length - 1);
		challenge = ByteUtils.copyRange(payload, 1, challengeSize);

		name = new String(payload, 1 + challengeSize, payload.length - 1
				- challengeSize);
		if(log.isDebugEnabled())log.debug("Chap name:" + name);
	}

	@Override
	public byte[] toBytes() {
		// The body is built once and only when a challenge is set. Exactly 16 challenge bytes are
		// copied whatever challengeLength says, so with name "qq" the body is 19 bytes and length
		// is 23.
		if (challenge != null && payload == null) {
			// length byte followed by a 16-byte challenge, then the name
			int len = 17;
			if (name != null)
				len += name.getBytes().length;
			payload = new byte[len];

			payload[0] = challengeLength;
			System.arraycopy(challenge, 0, payload, 1, 16);

			if (name != null) {
				byte[] s = name.getBytes();
				System.arraycopy(s, 0, payload, 17, s.length);
			}
			length = (short) (4 + len);
		}

		return super.toBytes();
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public byte[] getChallenge() {
		return challenge;
	}

	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public byte getChallengeLength() {
		return challengeLength;
	}

	public void setChallengeLength(byte challengeSize) {
		this.challengeLength = challengeSize;
	}

}
