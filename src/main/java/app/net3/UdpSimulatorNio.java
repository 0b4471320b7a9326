/*
 * Carries datagrams over TCP connections, so code written against a datagram interface can run
 * over stream sockets. A listening channel and a selector open at construction. One pooled task
 * accepts connections and reads frames, each a 4-byte big-endian length followed by the payload,
 * into receiveQueue, which receive drains. Another task takes the packets queued by send, finds
 * the accepted connection whose remote address and port match the packet's destination, and writes
 * the same framing. The channel list used for that lookup is cached and rebuilt whenever keysStale
 * is raised by a new connection or a failed read.
 */
package app.net3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.log4j.Logger;

import threads.ThreadPool;
import threads.ThreadPoolFactory;
import app.logging.LogConfig;
import app.net2.UdpChannelReader;

/**
 * 模拟UDP
 */
public class UdpSimulatorNio implements SessionTransport{

	private static Logger logger = LogConfig.getLogger(UdpSimulatorNio.class);

	/**
	 * Each queue is filled by one thread and drained by another; a nonzero result from offer is
	 * treated as the queue refusing the item.
	 */
	private PacketQueue receiveQueue = new PacketQueue(10000, "Incoming Packet(UDP Simulator) receive queue");
	private PacketQueue sendQueue = new PacketQueue(10000, "Outgoing Packet(UDP Simulator) send queue");
	private ByteBuffer readBuffer = ByteBuffer.allocateDirect(16000);
	/**
	 * writeBuffer holds one whole frame, 4 length bytes plus payload. A payload over 1596 bytes
	 * overflows it, and SendTask drops that packet with a warning.
	 */
	private ByteBuffer writeBuffer = ByteBuffer.allocateDirect(1600);
	private volatile boolean running = true;
	ServerSocket serverSocket = null;
	ServerSocketChannel serverChannel=null;
	Selector selector = null;
	int localPort = 0;
	private ThreadPool threadPool = null;
	SelectionKey[] selectionKeys = null;
	/**
	 * When set, the next findChannel rebuilds channels from the selector's current key set.
	 */
	boolean keysStale = false;
	SocketChannel currentChannel = null;
	SocketChannel[] channels = null;

	public UdpSimulatorNio() throws SocketException ,Exception{
		this(0);
	}

    public UdpSimulatorNio(int localPort) throws SocketException ,Exception{
		this(localPort, null, false, false);
    }

	/**
	 * Only localPort is used; the address, reuse and broadcast arguments are ignored. Port 0 binds
	 * an ephemeral port, which getLocalPort reports.
	 */
	public UdpSimulatorNio(int localPort, InetAddress localAddr, boolean reuse, boolean enableBroadcast) throws SocketException ,Exception{
		this.localPort = localPort;
		start();
	}

	/**
	 * The server channel is bound and registered for accepts before either task starts, so the
	 * first select already watches for connections.
	 */
	private synchronized void start() throws Exception{
		serverChannel = ServerSocketChannel.open();
		serverSocket = serverChannel.socket();
		selector = Selector.open();
		InetSocketAddress isa = new InetSocketAddress(localPort);
		serverSocket.bind(isa);
		serverChannel.configureBlocking(false);
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		threadPool = ThreadPoolFactory.createPool("UDPSimulatorNIO Thread Pool");
		threadPool.execute(new ReceiveTask());
		threadPool.execute(new SendTask());
	}

	protected void registerChannel(Selector selector, SelectableChannel channel, int ops) throws Exception {
		if (channel == null) {
			return;
		} // end of if ()
		channel.configureBlocking(false);
		// Each connection gets its own UdpChannelReader, which readFrom uses to keep a partial
		// frame between reads.
		channel.register(selector, ops, new UdpChannelReader((SocketChannel)channel));
	}

	private synchronized void refreshChannels(){
		if(selectionKeys == null || keysStale){
			// One key belongs to the listening channel, so three keys give a two-slot array for
			// the accepted connections. With fewer than two keys the array is left as it was.
			selectionKeys = (SelectionKey[])selector.keys().toArray(new SelectionKey[0]);
			if(selectionKeys.length >=2){
				channels = new SocketChannel[selectionKeys.length-1];
			}
			int j = 0;
			for(int i=0; i < selectionKeys.length; i++){
				SelectionKey key = selectionKeys[i];
				if(key.channel() instanceof SocketChannel){
					SocketChannel channel = (SocketChannel)key.channel();
					channels[j] = channel;
					j++;
				}
			}
			keysStale = false;
		}
	}

    /**
     * A linear search matches the connection's remote address and port against the packet's
     * destination. Null means no connection matches.
     */
    private synchronized SocketChannel findChannel(DatagramPacket packet){
    	refreshChannels();
    	if(channels == null){
    		return null;
    	}

    	for(int i=0; i < channels.length; i++){
    		Socket socket = channels[i].socket();
    		if(socket.getPort() == packet.getPort() &&
    			socket.getInetAddress().equals(packet.getAddress()))
    		{
    			return channels[i];
    		}
    	}
    	return null;
    }

	private void resetReadBuffer(SocketChannel channel) throws Exception {
		readBuffer.clear();
		keysStale = true;
	}

	protected void readFrom(SelectionKey inkey) throws Exception {
		SocketChannel channel = (SocketChannel)inkey.channel();
		UdpChannelReader reader = (UdpChannelReader)inkey.attachment();
		if(reader == null){
			return;
		}
		readBuffer.clear();
		try {
			boolean packetReceived = false;
			byte[] psBuffer = new byte[1600];
			// The payload is copied at offset 50 with room for 1550 bytes, so any frame longer
			// than 1550 is rejected below.
			DatagramPacket packet = new DatagramPacket(psBuffer,
					50, 1550, channel.socket().getInetAddress(), channel.socket().getPort());
			// A pending partial frame goes to the reader's processRemainder, and this pass ends
			// without reading the channel.
			if (reader.hasRemainder()) {
				reader.processRemainder(readBuffer, packet, receiveQueue);
				return;
			}
			int nbytes = 0;
			nbytes = channel.read(readBuffer);
			readBuffer.flip();
			boolean first = false;
			while (nbytes > 0 || packetReceived) {
				// Every frame after the first gets a fresh array, because queued packets keep
				// their buffer until receive hands them out.
				if(first){
					psBuffer = new byte[1600];
					packet = new DatagramPacket(psBuffer,
							50, 1550, channel.socket().getInetAddress(), channel.socket().getPort());
				}
				first = true;
				if (logger.isDebugEnabled()) {
					logger.debug("from:"+channel.socket().getInetAddress() +"/"+channel.socket().getPort());
					logger.debug("remain:"+readBuffer.remaining());
				}
				// The package length field is Integer, it has four bytes.
				if (readBuffer.remaining() < 4) {
					if (logger.isDebugEnabled()) {
						logger.debug("remaining:"+readBuffer.remaining());
					}
					// There are some bytes remained in buffer
					if(reader == null){
						return;
					}
					// With fewer than 4 bytes the length field itself is split across reads, so
					// the tail is handed over with length 0, since no length has been read.
					reader.storeRemainder(readBuffer, 0);
					break;
				}
				int packageLength = readBuffer.getInt();
				if (logger.isDebugEnabled()) {
					logger.debug("packageLength:"+packageLength);
				}
				// A zero, negative or over-1550 length counts as a corrupt stream, and the catch
				// below drops the connection.
				if(packageLength == 0){
					throw new IOException("zero length");
				}

				if(packageLength > packet.getLength()){
					throw new IOException("Received unknown socket connection data:"+packageLength);
				} else if (packageLength < 0) {
					throw new IOException("Received unknown socket connection data:"+packageLength);
				} else if (packageLength > readBuffer.remaining()) {
					if (logger.isDebugEnabled()) {
						logger.debug("packageLength:"+packageLength+"   remaining:"+readBuffer.remaining());
					}
					// There are some bytes remained in buffer
					if(reader == null){
						return;
					}
					// Here the 4 length bytes are already consumed, so the known length travels
					// with the partial payload; for example, length 1000 with 600 bytes left.
					reader.storeRemainder(readBuffer, packageLength);
					break;
				}

				readBuffer.get(packet.getData(), packet.getOffset(), packageLength);
				if (logger.isDebugEnabled()) {
					logger.debug("receive length:"+packageLength);
				}
				// Set the actual package length of received data
				packet.setLength(packageLength);
				// A refused packet is lost; an accepted one wakes a single waiting receive call.
				int code = receiveQueue.offer(packet);
				if(code != 0){
					logger.error("System busy caused by UDP simulator!");
					logger.error("Message queue overFlow，failed to insert data into the receive queue");
				} else {
					// Every time there is a new arrival packet and it has been inserted into receiveQueue successfully,
					// notify the waiting thread.
					receiveQueue.wakeOne();
				}
				// One read can hold several frames. Two 100-byte frames arrive as 208 bytes, and
				// the loop continues on the same buffer until it is empty.
				if (readBuffer.remaining() > 0) {
					packetReceived = true;
					if (logger.isDebugEnabled()) {
						logger.debug("There are data remained in buffer, you should process it");
					} // end of if ()
					continue;
				} else {
				    packetReceived = false;
					nbytes = 0;
					readBuffer.clear();
				} // end of else
			} // end of while ()
			if (nbytes < 0) {
				channel.close();
			} // end of if ()
		} catch (Exception e) {
			// Cancelling the key and marking the cache stale keeps SendTask from finding this
			// connection again.
			inkey.cancel();
			keysStale = true;
			logger.error(e, e);
			try {
				channel.close();
			} catch (IOException ce) {
				logger.error(ce, ce);
			}
		}
	}

	/**
	 * Stops the receive loop and closes the listening channel, the client channels and the
	 * selector. SendTask keeps running.
	 */
	public void close() {
		// Closing the selector wakes a receive task blocked in select, which then sees running
		// false and exits.
		running = false;
		if(serverChannel != null){
			try {
				serverChannel.close();
			} catch (IOException e) {
				logger.error(e, e);
			}
		}
		if(selector != null){
			SelectionKey[] keys = selector.keys().toArray(new SelectionKey[0]);
			for(int i=0; i < keys.length; i++){
				if(keys[i].channel() instanceof SocketChannel){
					try {
						keys[i].channel().close();
					} catch (IOException e) {
						logger.error(e, e);
					}
				}
			}
			try {
				selector.close();
			} catch (IOException e) {
				logger.error(e, e);
			}
		}
	}

	public int getLocalPort() {
		// Returns the port actually bound, which differs from the constructor argument when 0 was
		// given.
		return serverSocket.getLocalPort();
	}

	/**
	 * Blocks until a packet is queued. The caller's packet is pointed at the queued packet's array
	 * rather than a copy, so p's own buffer is replaced. If close stops the loop first, p is
	 * returned unchanged.
	 */
	public void receive(DatagramPacket p) throws IOException {
		DatagramPacket packet ;
		while (running) {
            Object obj = receiveQueue.poll();
            if (obj == null) {
                receiveQueue.waitForItem();
                continue;
            }
            packet = (DatagramPacket) obj;
            p.setAddress(packet.getAddress());
            p.setPort(packet.getPort());
            p.setData(packet.getData(),packet.getOffset(),packet.getLength());
            return;
		}
	}

	public void connect(InetAddress address, int port) throws IOException{
	}

	public void send(DatagramPacket p) throws IOException {
		if (p == null) {
			return;
		} // end of if ()
		// If the queue refuses this packet, every pending outgoing packet is discarded along with
		// it.
		int code = sendQueue.offer(p);
		if(code != 0){
			logger.error("System busy caused by UDP simulator!");
			sendQueue.clear();
		} else {
			sendQueue.wakeOne();
		}
	}

	private class SendTask implements Runnable {
		int sendCount = 0;
		DatagramPacket currentPacket = null;
		long startTime = System.currentTimeMillis();
		public void run() {
	        try {
	            while (true) {

                    while (true) {
                        Object obj = sendQueue.poll();
                        if (obj == null) {
                            sendQueue.waitForItem();
                            continue;
                        }

                        SocketChannel channel = null;
                        currentPacket = (DatagramPacket)obj;

                        try {
                            if (logger.isDebugEnabled()) {
                                logger.debug("ready to send data");
                            } // end of if ()

                            // A packet whose destination matches no accepted connection is skipped
                            // without error.
                            channel = findChannel(currentPacket);
                            if(channel == null){
                                if (logger.isDebugEnabled()) {
                                    logger.debug("socket channel resource associated with this package is null");
                                } // end of if ()
                                continue;
                            }
                            int length = currentPacket.getLength();
                            int offset = currentPacket.getOffset();
                            writeBuffer.clear();
                            writeBuffer.putInt(length);
                            writeBuffer.put(currentPacket.getData(),
                            		offset, length);
                            writeBuffer.flip();
                            int count = 0;
                            // The channel is non-blocking, so one write may take only part of the
                            // frame; looping until empty keeps frames whole on the stream.
                            while (writeBuffer.hasRemaining()) {
                                count += channel.write(writeBuffer);
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("write to sender:" + count);
                            } // end of if ()

                        } catch (Exception e) {
                            logger.warn(e+"   "+currentPacket.getAddress()+"/"+currentPacket.getPort(), e);
                        }
                    } // end of while ()
	            }
	        } catch (Throwable ex) {
	            logger.error(ex, ex);
	        } finally {
	            if (logger.isDebugEnabled()) {
	                logger.debug("send task thread finished");
	            } // end of if ()
	        }
		} // end of run()
	} // end of inner class SendTask

	private class ReceiveTask implements Runnable{
		public ReceiveTask()throws IOException{
		}

		public void run() {
			while (running) {
				int events = 0;
				try {
		            // select blocks until a key is ready or the selector is woken or closed; zero
		            // ready keys just loops again.
		            events = selector.select();
                    if (events == 0) {
                        continue;
                    }
                    Iterator it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = (SelectionKey) it.next();
                        if (key.isAcceptable()) {
                            ServerSocketChannel server = (ServerSocketChannel) key
                                    .channel();
                            SocketChannel channel = server.accept();
                            // Non-blocking reads never stall the select loop, and disabling Nagle
                            // sends small frames without delay.
                            channel.configureBlocking(false);
                            channel.socket().setTcpNoDelay(true);
                            registerChannel(selector, channel, SelectionKey.OP_READ);
                            resetReadBuffer(channel);
                        }
                        if (key.isReadable()) {
                            readFrom(key);
                        }
                        // The selector never clears its selected set, so each handled key is
                        // removed here; otherwise it would be processed again.
                        it.remove();
                    } // end of while ()
		        } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
