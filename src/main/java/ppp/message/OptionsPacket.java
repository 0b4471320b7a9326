/*
 * A thin Packet subclass whose body follows Packet's default parsing. It is built either from an
 * option list or from a raw payload and serialized by Packet.toBytes.
 */
package ppp.message;


import app.ppp.PppOption;

import java.util.List;

public class OptionsPacket extends Packet {

	public OptionsPacket(byte[] packet, int offset, int length) {
		super(packet, offset, length);
	}

	public OptionsPacket(byte code, byte indentifier, List<PppOption> options) {
		super(code, indentifier, options);
	}
	
	public OptionsPacket(byte code, byte indentifier, byte[] payload) {
		super(code, indentifier, payload);
	}

	@Override
	public byte[] toBytes() {
		return super.toBytes();
	}
	
	
}
