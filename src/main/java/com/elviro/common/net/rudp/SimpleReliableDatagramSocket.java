/*
 * Adds acknowledgements, retransmission and duplicate suppression on top of a plain datagram
 * transport. send copies each payload into a new framed buffer and records it. A daemon timer
 * started by the constructor resends from the shared unacknowledged and sendCounts maps. receive
 * loops on the inner transport, takes in acknowledgements, answers data and passes up only first
 * deliveries. close stops both the timer and the inner transport.
 */
package com.elviro.common.net.rudp;

import app.logging.LogConfig;
import app.net3.DatagramTransport;
import app.net3.ReliableDatagramTransport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Reliable datagrams over another datagram transport. Each datagram gets a 5-byte header (kind,
 * sequence number); the receiver acknowledges it and drops repeats, and the sender sends it again
 * every 500 ms until it is acknowledged, at most 10 times. A ping (flag byte 1 in front of the
 * payload, as SecureDatagramSocket marks it) goes once, without acknowledgement.
 */
public class SimpleReliableDatagramSocket implements ReliableDatagramTransport {
	private static Logger logger = LogConfig.getLogger(SimpleReliableDatagramSocket.class);

	private static final byte DATA = 0;
	private static final byte ACK = 1;
	private static final byte UNRELIABLE = 2;
	/**
	 * One kind byte followed by a big-endian 32-bit sequence number.
	 */
	private static final int HEADER = 5;
	private static final int RESEND_MILLIS = 500;
	private static final int MAX_SENDS = 10;
	/**
	 * The number of sequence numbers remembered per sender; a repeat older than the last 1024 is
	 * taken as new.
	 */
	private static final int REMEMBERED = 1024;

	private DatagramTransport inner;
	private AtomicInteger lastSequence = new AtomicInteger();
	private Map<Integer, DatagramPacket> unacknowledged = new ConcurrentHashMap<Integer, DatagramPacket>();
	private Map<Integer, Integer> sendCounts = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * Keyed by sender address and read or changed only inside the synchronized firstDelivery.
	 */
	private Map<SocketAddress, Set<Integer>> delivered = new HashMap<SocketAddress, Set<Integer>>();
	private Timer resendTimer = new Timer("reliable datagram resend", true);

	public SimpleReliableDatagramSocket(DatagramTransport inner) {
		this.inner = inner;
		resendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				resend();
			}
		}, RESEND_MILLIS, RESEND_MILLIS);
	}

	private static byte[] header(byte kind, int sequence, int payloadLength) {
		byte[] b = new byte[HEADER + payloadLength];
		b[0] = kind;
		b[1] = (byte) (sequence >>> 24);
		b[2] = (byte) (sequence >>> 16);
		b[3] = (byte) (sequence >>> 8);
		b[4] = (byte) sequence;
		return b;
	}

	public void send(DatagramPacket p) throws IOException {
		// The flag byte sits just before the payload, so a packet whose offset is 0 has no flag
		// and is always sent reliably.
		boolean ping = p.getOffset() > 0 && p.getData()[p.getOffset() - 1] == 1;
		// One counter serves all destinations and starts at 0, so the first datagram gets sequence
		// 1.
		int sequence = lastSequence.incrementAndGet();
		byte[] b = header(ping ? UNRELIABLE : DATA, sequence, p.getLength());
		System.arraycopy(p.getData(), p.getOffset(), b, HEADER, p.getLength());
		DatagramPacket out = new DatagramPacket(b, b.length, p.getAddress(), p.getPort());
		if (!ping) {
			// The count goes in before the packet, so the timer never finds a recorded packet
			// without a count and drops it.
			sendCounts.put(sequence, 1);
			unacknowledged.put(sequence, out);
		}
		inner.send(out);
	}

	private void resend() {
		// Removing through the iterator is allowed on a ConcurrentHashMap; entries added while the
		// loop runs may or may not be seen in this round.
		for (Iterator<Map.Entry<Integer, DatagramPacket>> i = unacknowledged.entrySet().iterator(); i.hasNext();) {
			Map.Entry<Integer, DatagramPacket> entry = i.next();
			Integer count = sendCounts.get(entry.getKey());
			// A null count means an acknowledgement came in between the two lookups. A packet goes
			// out once from send and then up to nine times here, about 4.5 s in all, before it is
			// dropped unacknowledged.
			if (count == null || count >= MAX_SENDS) {
				i.remove();
				sendCounts.remove(entry.getKey());
				continue;
			}
			sendCounts.put(entry.getKey(), count + 1);
			try {
				inner.send(entry.getValue());
			} catch (IOException e) {
				// A failed resend is logged but still counts towards MAX_SENDS.
				logger.warn(e);
			}
		}
	}

	/**
	 * True the first time a sequence number arrives from a sender.
	 */
	private synchronized boolean firstDelivery(SocketAddress from, int sequence) {
		Set<Integer> seen = delivered.get(from);
		if (seen == null) {
			seen = new LinkedHashSet<Integer>();
			delivered.put(from, seen);
		}
		if (!seen.add(sequence)) {
			return false;
		}
		// LinkedHashSet keeps arrival order, so the first element is the oldest one and the set
		// never grows past 1024.
		if (seen.size() > REMEMBERED) {
			Iterator<Integer> oldest = seen.iterator();
			oldest.next();
			oldest.remove();
		}
		return true;
	}

	public void receive(DatagramPacket p) throws IOException {
		byte[] buffer = p.getData();
		int offset = p.getOffset();
		int capacity = p.getLength();
		while (true) {
			// The caller's full buffer is restored on every round because the previous receive cut
			// the length down to what arrived.
			p.setData(buffer, offset, capacity);
			inner.receive(p);
			byte[] d = p.getData();
			int o = p.getOffset();
			// Datagrams too short to hold a header are skipped.
			if (p.getLength() < HEADER) {
				continue;
			}
			// Rebuilds the big-endian sequence number written by header.
			int sequence = ((d[o + 1] & 0xff) << 24) | ((d[o + 2] & 0xff) << 16) | ((d[o + 3] & 0xff) << 8)
					| (d[o + 4] & 0xff);
			if (d[o] == ACK) {
				unacknowledged.remove(sequence);
				sendCounts.remove(sequence);
				continue;
			}
			if (d[o] == DATA) {
				// Repeats are acknowledged too, since a repeat means the earlier acknowledgement
				// was lost.
				inner.send(new DatagramPacket(header(ACK, sequence, 0), HEADER, p.getAddress(), p.getPort()));
				if (!firstDelivery(p.getSocketAddress(), sequence)) {
					continue;
				}
			}
			// Moves the packet's data window past the header, so the caller sees only the payload.
			p.setData(d, o + HEADER, p.getLength() - HEADER);
			return;
		}
	}

	public void close() {
		// The resend thread is stopped first, then the transport it sends on.
		resendTimer.cancel();
		inner.close();
	}

	public int getLocalPort() {
		return inner.getLocalPort();
	}

	public void connect(InetAddress address, int port) throws IOException {
		inner.connect(address, port);
	}
}
