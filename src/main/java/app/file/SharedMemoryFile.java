/*
 * Passes one length-prefixed message at a time through the first 1024 bytes of a memory-mapped
 * file. write stores an int length followed by the data, and read copies the data out and then
 * sets the length back to zero to mark the slot empty. Both methods map the file on first use and
 * hold a file lock while they touch the buffer. write can poll until the slot is empty.
 */
package app.file;

import com.elviro.common.CommonUtils;

import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class SharedMemoryFile {
	private RandomAccessFile file = null;
	private FileChannel channel = null;
	private MappedByteBuffer buffer = null;
	private boolean mapped = false;
	private FileLock lock = null;
	private String path = "swap";

	public SharedMemoryFile(String path) {
		super();
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	private void map() throws Exception {
		file = new RandomAccessFile(path, "");
		channel = file.getChannel();
		buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 1024);
	}

	public void write(byte data[], boolean waitWhenFull) throws Exception {
		if (mapped == false) {
			map();
			mapped = true;
		}
		while (waitWhenFull) {
			buffer.position(0);
			// A stored length of zero means the reader has consumed the last message; otherwise
			// the loop polls again every millisecond.
			if (buffer.getInt() == 0)
				break;
			CommonUtils.sleep(1L);
		}
		lock = channel.lock();
		if (lock.isValid()) {
			try {
				buffer.position(0);
				// The 4-byte length plus the data must fit in the 1024 mapped bytes, or put throws
				// BufferOverflowException.
				buffer.putInt(data.length);
				buffer.put(data);
				buffer.force();
			} catch (Exception ex) {
				// The file is mapped again after a failure so that the next call starts from a
				// fresh mapping; the error is still rethrown.
				map();
				throw ex;
			} finally {
				lock.release();
			}
		}
	}

	public int read(byte result[]) throws Exception {
		if (mapped == false) {
			map();
			mapped = true;
		}
		lock = channel.lock();
		if (lock.isValid()) {
			int size = 0;
			try {
				buffer.position(0);
				size = buffer.getInt();
				// result must have room for size bytes, or get throws before the slot is cleared.
				buffer.get(result, 0, size);
				buffer.position(0);
				;
				buffer.putInt(0);
				buffer.force();
			} catch (Exception ex) {
				map();
				throw ex;
			} finally {
				lock.release();
			}
			return size;
		}
		return 0;
	}
}
