/*
 * Parses and builds IPCP bodies as option lists through Packet's default rules, and makes address
 * replies from address strings.
 */
package ppp.message;

import app.ppp.IntOption;
import app.ppp.PppOption;


import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class IpcpPacket extends Packet {

	public IpcpPacket(byte[] packet, int offset, int length) {
		super(packet, offset, length);
	}

	public IpcpPacket(byte code, byte indentifier, List<PppOption> options) {
		super(code, indentifier, options);
	}

	@Override
	public byte[] toBytes() {
		return super.toBytes();
	}

	/**
	 * Returns true if any option of type 3, 0x81 or 0x83 holds 0. Options must be non-null and
	 * those types must be IntOption, or the cast fails.
	 */
	public boolean hasEmptyAddressOption() {
		for (PppOption o : (List<PppOption>) (List) options) {
			if (o.getType() == 3
					|| o.getType() == (byte) 0x81
					|| o.getType() == (byte) 0x83) {
				if (((IntOption) o).getIntValue() == 0)
					return true;
			}
		}

		return false;
	}

	/**
	 * Each string is resolved with InetAddress.getByName into options 3, 0x81 and 0x83 in that
	 * order, with identifier 0. If any fails to resolve, the error is logged and null is returned.
	 */
	public static IpcpPacket createWithDns(byte code,String client, String dns1, String dns2) {
		try {
			IntOption ipOp = new IntOption((byte) 3,
					InetAddress.getByName(client).getAddress());

			IntOption dn1Op = new IntOption((byte) 0x81,
					InetAddress.getByName(dns1).getAddress());

			IntOption dns2Op = new IntOption((byte) 0x83,
					InetAddress.getByName(dns2).getAddress());
			List options = new ArrayList<>();
			options.add(ipOp);
			options.add(dn1Op);
			options.add(dns2Op);

			return new IpcpPacket(code, (byte) 0, options);

		} catch (UnknownHostException e) {
			log.error(e, e);
		}
		return null;
	}
	
	public static IpcpPacket createWithAddress(byte code,String client) {
		try {
			IntOption ipOp = new IntOption((byte) 3,
					InetAddress.getByName(client).getAddress());

			List options = new ArrayList<>();
			options.add(ipOp);

			return new IpcpPacket(code, (byte) 0, options);

		} catch (UnknownHostException e) {
			log.error(e, e);
		}
		return null;
	}
}
