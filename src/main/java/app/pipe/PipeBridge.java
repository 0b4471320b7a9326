/*
 * Turns writes to an in-memory buffer into bytes readable from a piped input stream. Writers
 * append to the buffer and signal a shared lock; a pump thread started in the constructor drains
 * the buffer into the connected PipedOutputStream, so readers of getInputStream receive the data.
 * Closing either end stops the pump.
 */
package app.pipe;

import app.logging.LogConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.log4j.Logger;

public class PipeBridge {

	private static Logger log = LogConfig.getLogger(PipeBridge.class);

	private PipedOutputStream pipeOut = new PipedOutputStream();

	private boolean running = true;

	private boolean dataPending = false;

	/**
	 * Static, so it is one monitor for every instance: a write or stop in any bridge wakes every
	 * waiting pump.
	 */
	private static Object lock = new Object();

	private void stop() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
	}

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream() {
		@Override
		public void close() {
			stop();
			try {
				super.close();
				pipeOut.close();
			} catch (IOException e) {
				log.error(e, e);
			}
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			// This method is synchronized on the buffer, the same monitor the pump holds while it
			// copies and resets, so bytes written during a drain are not lost.
			super.write(b, off, len);

			synchronized (lock) {
				dataPending = true;
				lock.notifyAll();
			}
		}
	};

	private PipedInputStream pipeIn = new PipedInputStream() {
		@Override
		public void close() {
			stop();
			try {
				super.close();
			} catch (IOException e) {
				log.error(e, e);
			}
		}
	};

	public PipeBridge() throws IOException {
		pipeOut.connect(pipeIn);

		startPump();
	}

	public InputStream getInputStream() {
		return pipeIn;
	}

	public OutputStream getOutputStream() {
		return buffer;
	}

	// moves buffered bytes into the pipe until stopped
	private void startPump() {
		// Moves everything buffered in one write, which blocks while the pipe is full until the
		// reader consumes data. When the buffer is empty it waits for dataPending and clears it
		// before checking again.
		new Thread(new Runnable() {
			public void run() {
				int i = 0;
				while (running) {
					if (buffer.size() > 0) {
						byte[] data = null;
						synchronized (buffer) {
							data = buffer.toByteArray();
							buffer.reset();
						}

						try {
							pipeOut.write(data, 0, data.length);

						} catch (IOException e) {
							// A failed pipe write ends the pump.
							log.error(e, e);
							stop();
						}
					} else {
						try {
							synchronized (lock) {
								while (running && !dataPending) {
									lock.wait();
								}
								dataPending = false;
							}

						} catch (InterruptedException e) {
						}
					}
				}
			}

		}).start();
	}

}// class PipeBridge
