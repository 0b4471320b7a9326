package packet.factory;

import com.elviro.common.ByteUtils;

import parsing.ParseContext;

import app.messages.IpV6FlowLabelPacket;
import packets.Packet;

import org.pcap4j.packet.IpV6Packet.IpV6FlowLabel;

/**
 * A {@link PacketFactory} that builds IPv6 flow labels from raw data.
 */
public final class IpV6FlowLabelFactory implements PacketFactory {

	// ---------------------------------------------------------------------------
	// private final static fields
	// ---------------------------------------------------------------------------
	
	/** The factory instance */
	private final static IpV6FlowLabelFactory instance = new IpV6FlowLabelFactory();

	// ---------------------------------------------------------------------------
	// public static getter
	// ---------------------------------------------------------------------------		

	/**
	 * Get the factory instance
	 * @return the factory instance
	 */
	public static IpV6FlowLabelFactory getInstance() {
		return instance;
	}

	// ---------------------------------------------------------------------------
	// public methods
	// ---------------------------------------------------------------------------	

	/*
	 * (non-Javadoc)
	 * @see packet.factory.PacketFactory#newPacket(byte[], int, int, parsing.ParseContext)
	 */
	@Override
	@Deprecated
	public Packet.ParsedPacket newPacket(final byte[] rawData, final int offset,
			final int length, final ParseContext context) {
		// The context is ignored, so this gives the same result as the three-argument form.
		return newPacket(rawData, offset, length);
	}

	/*
	 * (non-Javadoc)
	 * @see packet.factory.PacketFactory#newPacket(byte[], int, int)
	 */
	@Override
	public Packet.ParsedPacket newPacket(byte[] rawData, int offset, int length) {
		// Only the first 4 bytes at offset are used. Any bytes beyond them within length are
		// ignored.
		ByteUtils.checkBounds(rawData, offset, length);

		// getInt needs 4 bytes. The message dumps the whole array, not just the slice from offset.
		if (length < 4) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("rawData is too short: ")
					.append(ByteUtils.toHex(rawData, " "))
					.append(", offset: ").append(offset).append(", length: ")
					.append(length);
			throw new IllegalArgumentException(sb.toString());
		}

		// The 4 bytes at offset are read as one int, and that int is handed to fromHeader.
		return IpV6FlowLabelPacket.fromHeader(ByteUtils.bytesToIntBEAt(rawData, offset));
	}

	/*
	 * (non-Javadoc)
	 * @see packet.factory.PacketFactory#getPacketClass(parsing.ParseContext)
	 */
	@Override
	@Deprecated
	public Class getPacketClass(final ParseContext context) {
		// The context is ignored here too. This always returns IpV6FlowLabelPacket.class.
		return getPacketClass();
	}

	/*
	 * (non-Javadoc)
	 * @see packet.factory.PacketFactory#getPacketClass()
	 */
	@Override
	public Class<? extends IpV6FlowLabel> getPacketClass() {
		return IpV6FlowLabelPacket.class;
	}
}
