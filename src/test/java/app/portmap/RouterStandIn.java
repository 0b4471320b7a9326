/*
 * Plays an Internet gateway device for the port mapping tests. A daemon thread answers SSDP
 * M-SEARCH datagrams with a LOCATION that points at the embedded HTTP server through the address
 * the search came from. GET requests to that server return one device description whose WAN IP
 * connection service has /control as its control URL, and every other request is handled as a SOAP
 * action against the mappings map. The test reads mappings, searchedFrom and adds directly, and
 * must call close to free UDP 1900 and stop the HTTP server.
 */
package app.portmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A UPnP Internet gateway on this machine for the tests: it answers the SSDP search on UDP 1900 of
 * the local network and keeps the port mappings that the SOAP calls of its WAN connection service
 * make ("TCP 26000" to "client:port").
 */
class RouterStandIn {
	static final String EXTERNAL_IP = "203.0.113.7";
	private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";

	/**
	 * Keyed "PROTOCOL externalPort" and valued "client:internalPort"; the tree keeps the keys
	 * sorted, so GetGenericPortMappingEntry serves entries by a stable index.
	 */
	final Map<String, String> mappings = new TreeMap<String, String>();
	/**
	 * Written by the answering thread and read by the test thread, hence a concurrent set.
	 */
	final Set<String> searchedFrom = ConcurrentHashMap.newKeySet();
	final AtomicInteger adds = new AtomicInteger();
	private final HttpServer http;
	private final MulticastSocket ssdp;

	RouterStandIn() throws IOException {
		// Port 0 lets the system pick a free port on all interfaces; the chosen port is read back
		// into every SSDP answer.
		http = HttpServer.create(new InetSocketAddress(0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
		// Binds the SSDP port and joins its multicast group, so M-SEARCH requests sent from this
		// machine reach this socket.
		ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
		Thread answering = new Thread() {
			public void run() {
				answerSearches();
			}
		};
		// Daemon, so the thread cannot keep the JVM alive; the loop itself ends when close makes
		// receive throw and isClosed turn true.
		answering.setDaemon(true);
		answering.start();
	}

	void close() {
		ssdp.close();
		http.stop(0);
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket search = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(search);
				// Other traffic on the group, such as NOTIFY announcements, is ignored; only
				// search requests get an answer.
				if (!new String(buffer, 0, search.getLength(), "UTF-8").startsWith("M-SEARCH")) {
					continue;
				}
				// The LOCATION host is the searcher's own address, so the description URL is
				// reachable from it, and the test checks the mapped client against these
				// addresses.
				String from = search.getAddress().getHostAddress();
				searchedFrom.add(from);
				byte[] answer = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
						+ "USN: uuid:0-stand-in\r\nLOCATION: http://" + from + ":" + http.getAddress().getPort()
						+ "/desc.xml\r\n\r\n").getBytes("UTF-8");
				ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		// Any GET returns the description whatever its path; LOCATION names /desc.xml, but the
		// path is never checked.
		if (exchange.getRequestMethod().equals("GET")) {
			reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
					+ "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
					+ "<friendlyName>stand-in</friendlyName><deviceList><device>"
					+ "<deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><serviceList><service>"
					+ "<serviceType>" + SERVICE + "</serviceType><SCPDURL>/scpd.xml</SCPDURL>"
					+ "<controlURL>/control</controlURL><eventSubURL>/events</eventSubURL>"
					+ "</service></serviceList></device></deviceList></device></root>");
			return;
		}
		// The header holds "serviceType#Action" in quotes: the quotes are removed and the text
		// after '#' kept, so "…WANIPConnection:1#AddPortMapping" gives AddPortMapping. Without
		// '#', indexOf is -1 and the whole value stays.
		String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		Map<String, String> args = new TreeMap<String, String>();
		// Collects each <NewName>value</NewName> pair of the body; the backreference makes the
		// closing tag match the opening one, and a value cannot contain '<'.
		Matcher m = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(read(exchange.getRequestBody()));
		while (m.find()) {
			args.put(m.group(1), m.group(2));
		}
		// Add and delete both name a mapping by protocol and external port, e.g. "UDP 26000"; a
		// missing argument shows up as "null" in the key.
		String key = args.get("NewProtocol") + " " + args.get("NewExternalPort");
		String result = "";
		// The size check and the toArray lookup run under the same lock as the updates, so an
		// entry cannot shift between them.
		synchronized (mappings) {
			if (action.equals("AddPortMapping")) {
				adds.incrementAndGet();
				mappings.put(key, args.get("NewInternalClient") + ":" + args.get("NewInternalPort"));
			} else if (action.equals("DeletePortMapping")) {
				mappings.remove(key);
			} else if (action.equals("GetExternalIPAddress")) {
				result = "<NewExternalIPAddress>" + EXTERNAL_IP + "</NewExternalIPAddress>";
			} else if (action.equals("GetGenericPortMappingEntry")) {
				// Index i is the i-th mapping in key order: with "TCP 26001" and "UDP 26000"
				// stored, index 0 is the TCP one. An index at or past the size gets status 500
				// with error 713, which a client stepping up from 0 receives right after the last
				// entry.
				int index = Integer.parseInt(args.get("NewPortMappingIndex"));
				if (index >= mappings.size()) {
					reply(exchange, 500, envelope("<s:Fault><detail><UPnPError><errorCode>713</errorCode>"
							+ "</UPnPError></detail></s:Fault>"));
					return;
				}
				Map.Entry<String, String> e = (Map.Entry<String, String>) mappings.entrySet().toArray()[index];
				String[] mapping = e.getKey().split(" ");
				String[] client = e.getValue().split(":");
				result = "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + mapping[1] + "</NewExternalPort><NewProtocol>"
						+ mapping[0] + "</NewProtocol><NewInternalPort>" + client[1] + "</NewInternalPort><NewInternalClient>"
						+ client[0] + "</NewInternalClient><NewEnabled>1</NewEnabled><NewPortMappingDescription>"
						+ "</NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>";
			}
		}
		// Actions with no result, and unknown actions, still get an empty response element with
		// status 200.
		reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + result + "</u:" + action
				+ "Response>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ body + "</s:Body></s:Envelope>";
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			text.append(new String(buffer, 0, n, "UTF-8"));
		}
		return text.toString();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		// The length is sent ahead of the body, so it must be the UTF-8 byte count, not the
		// character count.
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
