/*
 * Builds a code 9 packet with a random identifier and 20 random body bytes whose first four are
 * replaced by magicNumber; the length of 24 covers header plus body.
 */
package ppp.message;

import java.util.Random;

public class EchoPacket extends Packet {
	public static byte[] magicNumber = new byte[]{0x00,0x00,0x00,0x00};
	
	public EchoPacket() {
		super();
		
		Random r = new Random();
		byte[] b = new byte[1];
		r.nextBytes(b);
		
		this.code = 9;
		this.identifier = b[0];
		this.length = 24;
		this.payload = new byte[20];
		r.nextBytes(payload);
		
		System.arraycopy(magicNumber, 0, payload, 0, 4);
	}
}
