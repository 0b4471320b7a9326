/*
 * A UDP socket that enlarges its kernel buffers, can blank out a datagram that repeats the
 * previous one from the same sender, and drops sends the system rejects for an unsupported
 * protocol family. Duplicate filtering is fixed for each socket at construction from the system
 * property checkUDPDuplicatedPacket. One saved datagram serves as the point of comparison.
 */
package app.net3;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import app.logging.LogConfig;
import com.elviro.common.ByteUtils;

public class FilteringDatagramSocket extends DatagramSocket implements DatagramTransport {

 private static Logger logger = LogConfig.getLogger(FilteringDatagramSocket.class);

protected int packetCount = 0;
private boolean ipv6Warned = false;
private boolean filterDuplicates = false;
private DatagramPacket lastPacket = null;
private boolean open = true;


public FilteringDatagramSocket() throws SocketException {
	super();
	// The unbound socket requests 80 * 1024 = 81920-byte buffers, a tenth of what the port-bound
	// constructor requests.
	this.setReceiveBufferSize(80 * 1024);
	this.setSendBufferSize(80 * 1024);
	String flag = System.getProperty("checkUDPDuplicatedPacket");
	// Filtering is on only when the property reads "true" ignoring case and surrounding spaces,
	// such as " TRUE ".
	filterDuplicates = flag != null && flag.toLowerCase().trim().equals("true");
	
}


public FilteringDatagramSocket(int portNum) throws SocketException {
	this(portNum, null);
}

public FilteringDatagramSocket(int portNum, InetAddress localAddress) throws SocketException {
	super(portNum, localAddress);
	this.setReceiveBufferSize(800 * 1024);
	this.setSendBufferSize(800 * 1024);
	String flag = System.getProperty("checkUDPDuplicatedPacket");
	filterDuplicates = flag != null && flag.toLowerCase().trim().equals("true");
	
}

public static FilteringDatagramSocket create(int portNum) throws SocketException {
	return createBound(portNum, null);
}

public static FilteringDatagramSocket createBound(
	int portNum, InetAddress address) throws SocketException {

	try {
		return new FilteringDatagramSocket(portNum, address);
	}
	catch (SocketException e) {
		// A busy port is logged with the requested number, and every failure is still rethrown.
		if (e instanceof BindException) {
			logger.error(e.getMessage()+". The expected port:"+portNum);
		}
		throw e;
	}
}

public void connectPeer(InetAddress address, int port) throws IOException {
	// do nothings
}

public synchronized void receive(DatagramPacket packet) throws IOException {
	super.receive(packet);
	
	if (filterDuplicates) {
		if (lastPacket == null || packet.getLength() != lastPacket.getLength() || !packet.getSocketAddress().equals(lastPacket.getSocketAddress())) {
			// The bytes are copied because the packet's buffer can be overwritten by the next
			// receive. The saved copy changes only when length or sender differs, and such a
			// datagram passes through untouched.
			byte[] copy = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
			lastPacket = new DatagramPacket(copy, copy.length, packet.getSocketAddress()); //save address
			return;
		}
		
		
		if (ByteUtils.rangeEquals(packet.getData(), packet.getOffset(), lastPacket.getData(), lastPacket.getOffset(), lastPacket.getLength())) {
			logger.warn("filter duplicated packet.");
			// A repeat keeps its data but reports length 0. Two identical 100-byte datagrams in a
			// row from one sender arrive as 100 bytes, then 0.
			packet.setLength(0);
		}
	}
}

public void send(DatagramPacket packet) throws IOException {
	try {
		super.send(packet);
	} catch (SocketException e) {
		if (e.getMessage().trim().startsWith("Protocol not allowed")
				|| e.getMessage().trim().startsWith("Protocol family unavailable")) {
			// Only the first such failure on each socket is logged, and these sends never reach
			// the caller as errors.
			if (!ipv6Warned) {
				logger.warn("Some peer request IP v6 communication, but your system cann't support IP v6. Destination:" + packet.getAddress() + "/" + packet.getPort());
				ipv6Warned = true;
			}
		} else {
			throw e;
		} // end of else
	}
}

public void close() {
	open = false;
	super.close();
}


} // end of Class FilteringDatagramSocket
