/*
 * Keeps a received 0x0021 body as raw bytes and turns it into an Ethernet frame running from the
 * client MAC to the server MAC, which pcap4j then parses.
 */
package ppp.message;

import com.elviro.common.ByteUtils;

import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.IllegalRawDataException;

import app.ppp.PppOption;

import java.util.List;

public class ChapResponsePacket extends Packet {
	public static byte[] header = new byte[] { 0x08, 0x00 };
	
	/**
	 * Calls parseBody directly instead of the parsing Packet constructor, so code, identifier and
	 * length stay zero and only payload is set.
	 */
	public ChapResponsePacket(byte[] packet, int offset, int length) {
		parseBody(packet, offset, length);
	}
	
	@Override
	protected void parseBody(byte[] packet, int offset, int length) {
		
		short len = ByteUtils.bytesToShortBEAt(packet, offset + 2);
		// The big-endian value at offset+2 is taken as the length. Zero, negative, or larger than
		// the given length falls back to the whole given length.
		if(len > length || len <=0)
			len = (short) length;
		
		payload = ByteUtils.copyRange(packet, offset, len);

	}
	
	public org.pcap4j.packet.Packet decode(byte[] vpnServerMac,byte[] vpnClientMac){
		try {
			// Copy the data for extracting the data.
			byte[] tmp = this.buildFrame(vpnServerMac, vpnClientMac);
			return EthernetPacket.newPacket(tmp, 0, tmp.length);
		} catch (IllegalRawDataException e) {
			log.warn(e,e);
		}
		
		return null;
	}
	
	public byte[] buildFrame(byte[] vpnServerMac,byte[] vpnClientMac){
		// The frame is a 6-byte destination (server MAC), a 6-byte source (client MAC), the 2-byte
		// header type, then the payload.
		final byte[] tmp = new byte[payload.length + 14];
		System.arraycopy(vpnServerMac, 0, tmp, 0, 6);
		System.arraycopy(vpnClientMac, 0, tmp, 6, 6);
		System.arraycopy(ChapResponsePacket.header, 0, tmp, 12, 2);
		System.arraycopy(payload, 0, tmp, 14, payload.length);
		
		return tmp;
	}
	
	@Override
	public byte[] toBytes() {
		return payload;		
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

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

}
