/*
 * On send, writes the bytes of the file at filePath after the base message fields. On receipt,
 * keeps those bytes in memory until setFilePath writes them out. The sender's path itself is never
 * transmitted.
 */
package protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jgroups.util.Util;

import app.message.ClusterInfoMessage;

/**
 * Carries a file (a zip of the db and usbstore folders) in the "file" category: the sender names
 * the file, the receiver writes the bytes it got to a path of its own.
 */
public class FileSyncMessage extends ClusterInfoMessage {
	private String filePath;
	private byte[] content;

	public FileSyncMessage() {
		this.messageType = "file";
	}

	public FileSyncMessage(String filePath) {
		this();
		this.filePath = filePath;
	}

	/** Writes the received content to the file at filePath. */
	public void setFilePath(String filePath) throws IOException {
		this.filePath = filePath;
		// FileOutputStream creates the file or truncates an existing one; the stream is closed
		// even when the write fails.
		OutputStream out = new FileOutputStream(filePath);
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	@Override
	public void writeTo(DataOutput out) throws Exception {
		super.writeTo(out);
		// Reads the whole file into memory at write time, so the file must exist then. The bytes
		// are framed by JGroups Util so that readByteBuffer in readFrom can take them back.
		Util.writeByteBuffer(Files.readAllBytes(Paths.get(filePath)), out);
	}

	@Override
	public void readFrom(DataInput in) throws Exception {
		super.readFrom(in);
		content = Util.readByteBuffer(in);
	}
}
