/*
 * Keeps only the header of a parsed body. Since parseBody does nothing, toBytes reuses the
 * declared length and writes zero bytes after the header.
 */
package ppp.message;


import app.ppp.PppOption;

import java.util.List;

public class UnknownPacket extends Packet {

	public UnknownPacket(byte[] packet, int offset, int length) {
		super(packet, offset, length);
	}

	public UnknownPacket(byte code, byte indentifier, List<PppOption> options) {
		super(code, indentifier, options);
	}
	
	public UnknownPacket(byte code, byte indentifier, byte[] payload) {
		super(code, indentifier, payload);
	}

	@Override
	public byte[] toBytes() {
		return super.toBytes();
	}
	
	@Override
	protected void parseBody(byte[] packet, int offset, int length){
		// the body is not parsed
	}
	
	
}
