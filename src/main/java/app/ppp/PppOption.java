/*
 * Base PPP option holding the type byte, the declared total length including the two header bytes,
 * and the payload bytes set by subclasses. parseOptions walks an options area one option at a
 * time, advancing by each option's declared length. parseOption picks the class from that length:
 * 2 gives a header-only option, 4 a ShortOption, 6 an IntOption, anything else a ByteArrayOption.
 * Subclasses serialize by calling writeTo for the header and then copying their value after it.
 */
package app.ppp;

import app.logging.LogConfig;
import com.elviro.common.ByteUtils;


import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PppOption {
	protected static Logger log = LogConfig.getLogger(PppOption.class);
	protected byte type;
	protected byte length;
	protected byte[] value;

	public static List<PppOption> parseOptions(byte[] bytes, int offset, int length) {
		// Rejects a range that would run past the end of the buffer before any option is read.
		if (offset < 0 || length < 0 || length > bytes.length - offset) {
			throw new IllegalArgumentException("invalid PPP options range, offset:" + offset + " length:" + length + " buffer:" + bytes.length);
		}
		List options = new ArrayList();
		int pos = 0;
		// Each declared length is at least 2 and within the remaining bytes, so pos always
		// advances and the loop ends exactly at length.
		while (pos < length) {
			PppOption option = PppOption.parseOption(bytes, offset + pos, length - pos);
			pos += option.getLength();
			options.add(option);
		}
		return options;
	}

	private static PppOption parseOption(byte[] bytes, int offset, int length) {
		if (length < 2) {
			throw new IllegalArgumentException("truncated PPP option, remaining length:" + length);
		}
		byte type = bytes[offset];
		byte opLen = bytes[offset + 1];
		if (log.isDebugEnabled()) {
			log.debug("parse option type:" + type + "    opLen:" + opLen + "   length:" + length);
		}
		// The length byte is signed, so declared lengths of 128 or more are negative here and are
		// rejected.
		if (opLen < 2 || opLen > length) {
			throw new IllegalArgumentException("invalid PPP option length:" + opLen + " remaining length:" + length);
		}
		if (opLen == 2) {
			// The remaining length, not opLen, is passed on; the subclasses read their sizes
			// themselves.
			return new PppOption(bytes, offset, length);
		} else if (opLen == 4) {
			return new ShortOption(bytes, offset, length);
		} else if (opLen == 6) {
			return new IntOption(bytes, offset, length);
		} else {
			return new ByteArrayOption(bytes, offset, length);
		}
	}

	public PppOption() {
	}

	public PppOption(byte type) {
		this.type = type;
		this.length = 2;
	}

	public PppOption(byte[] bytes, int offset, int length) {
		this.type = ByteUtils.byteAt(bytes, offset);
		this.length = ByteUtils.byteAt(bytes, offset + 1);
	}

	public byte[] toBytes() {
		return new byte[] { this.type,
				this.length };
	}

	/**
	 * Returns the header size so callers know where their value bytes start.
	 */
	public int writeTo(byte[] bytes, int offset, int size) {
		bytes[offset] = this.type;
		bytes[offset + 1] = this.length;
		return 2;
	}

	public byte getType() {
		return this.type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getLength() {
		return this.length;
	}

	public void setLength(byte length) {
		this.length = length;
	}

	public byte[] getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("type: " + this.type);
		return sb.toString();
	}
}
