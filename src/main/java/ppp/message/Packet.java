/*
 * Base for PPP control bodies: a code byte, an identifier byte and a big-endian 16-bit length
 * counting these four header bytes, then either a raw payload or a list of options. The parsing
 * constructor reads the header and hands the clamped body to parseBody, which subclasses override.
 * toBytes writes the same layout back.
 */
package ppp.message;

import app.logging.LogConfig;


import com.elviro.common.ByteUtils;

import app.ppp.PppConstants;
import app.ppp.PppOption;


import java.util.List;

import org.apache.log4j.Logger;

abstract public class Packet {
	protected static Logger log = LogConfig.getLogger(Packet.class);
	
	protected byte code;
	protected byte identifier;
	protected short length;
	protected List<PppOption> options;
	protected byte[] payload = null;

	public Packet(){
	}
	
	/**
	 * parseBody runs inside this constructor, before subclass field initializers, so fields a
	 * subclass sets there must have no initializers or they would be overwritten.
	 */
	public Packet(byte[] packet, int offset, int length) {
		code = ByteUtils.byteAt(packet, offset);
		identifier = ByteUtils.byteAt(packet, offset + 1);
		this.length = ByteUtils.bytesToShortBEAt(packet, offset + 2);

		if(this.length <=4)
			return ;
		
		// The body is bounded by both the declared length and the bytes actually passed. For
		// example, declared 30 with length 20 gives a 16-byte body.
		int available = Math.min(length, packet.length - offset) - 4;
		int bodyLength = Math.min(this.length - 4, available);
		if (bodyLength <= 0)
			return ;
		
		parseBody(packet, offset + 4, bodyLength);
		
		
	}


	public Packet(byte code, byte indentifier, List<PppOption> options) {
		this.code = code;
		this.identifier = indentifier;
		this.options = options;
	}
	
	public Packet(byte code, byte indentifier, byte[] payload) {
		this.code = code;
		this.identifier = indentifier;
		this.payload = payload;
	}

	public byte[] toBytes() {
		// A parsed packet keeps its declared length. setOptions and setPayload reset it to 0 so it
		// is recomputed; for example, a 20-byte payload gives 24.
		if (length == 0) {
			length = 4;
			if (payload != null)
				length += payload.length;
			if (options != null) {
				for (PppOption o : (List<PppOption>) (List) options)
					length += o.getLength();
			}
		}
		final byte[] tmp = ByteUtils.concat(new byte[] { code, identifier },
				length);

		byte[] rtn = new byte[length];
		System.arraycopy(tmp, 0, rtn, 0, 4);
		int index = 4;
		if (length != index && (options != null || payload != null)) {
			// When options are present, only they are written; payload is written only when
			// options is null.
			if (options != null) {
				for (PppOption o : (List<PppOption>) (List) options) {
					System.arraycopy(o.toBytes(), 0, rtn, index, o.getLength());
					index += o.getLength();
				}
			} else
				System.arraycopy(payload, 0, rtn, index, payload.length);

		}

		return rtn;
	}
	
	protected void parseBody(byte[] packet, int offset, int length){
		// Codes 9, 10, 5 and 12 keep the body as raw bytes (EchoPacket uses 9); every other code
		// is parsed as options.
		if (code == 0x09
				|| code == 0x0a || code == 0x05
				|| code == 0x0c) {
			payload = ByteUtils.copyRange(packet, offset, length);
		} else {
			options = PppOption.parseOptions(packet,offset, length);
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("code:" + PppConstants.codeName(code));
		buf.append("    ");
		buf.append("identifier:" + identifier);
		buf.append("    ");
		buf.append("length:" + length);
		buf.append("\n");

		if(payload != null)
			buf.append("payloadData:" + ByteUtils.toHex(payload));
		
		if (options != null) {
			for (PppOption o : (List<PppOption>) (List) options) {
				buf.append(o);
				buf.append("\n");
			}
		}

		return buf.toString();
	}

	public byte getCode() {
		return code;
	}

	public void setCode(byte code) {
		this.code = code;
	}

	public byte getIdentifier() {
		return identifier;
	}

	public void setIdentifier(byte identifier) {
		this.identifier = identifier;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	public List<PppOption> getOptions() {
		return options;
	}

	public void setOptions(List<PppOption> options) {
		this.options = options;
		length = 0;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
		length = 0;
	}

}
