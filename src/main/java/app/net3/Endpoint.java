/*
 * Endpoint holds a port and a protocol string with an optional InetAddress, and keeps that
 * address's text form from construction for toString and getHostAddress. parseEndpoints builds
 * address-less endpoints from a semicolon-separated list of protocol and port parameters.
 * formatEndpoints writes a list back as protocol=...,port=...; entries.
 */
package app.net3;

import com.elviro.common.DelimitedParams;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Endpoint {
	private String hostAddress = null;
	private int port = 0;
	private String protocol = "";
	private InetAddress address = null;

	public Endpoint(InetAddress address, int port) {
		this(address, port, "");
	}

	public Endpoint(InetAddress address, int port, String protocol) {
		this.address = address;
		if (this.address != null) {
			// hostAddress is only derived here; setAddress does not refresh it, so toString keeps
			// showing the constructor's host.
			this.hostAddress = this.address.getHostAddress();
		}
		this.port = port;
		this.protocol = protocol;
	}

	@Override
	public String toString() {
		// With a null address this prints "null/" followed by the port.
		return hostAddress + "/" + port;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Endpoint)) {
			return false;
		}
		Endpoint endpoint = (Endpoint) o;
		// Address is ignored: ports must match, and protocols must be equal, both start with
		// "tcp", or both contain "udp" anywhere (case-insensitive), so "UDP4" equals "udp" on the
		// same port.
		if (endpoint.protocol.equals(this.protocol)
				|| ((endpoint.protocol.toLowerCase().startsWith("tcp") && this.protocol
						.toLowerCase().startsWith("tcp")) || (endpoint.protocol
						.toLowerCase().indexOf("udp") >= 0 && this.protocol
						.toLowerCase().indexOf("udp") >= 0))) {
			if (endpoint.getPort() == this.port) {
				return true;
			}
		}
		return false;
	}

	public static List<Endpoint> parseEndpoints(String data) {
		List rv = new ArrayList<>();
		if (data.isEmpty()) {
			return rv;
		}
		// Each part yields one endpoint; String.split drops trailing empty strings, so the
		// trailing ";" that formatEndpoints writes adds no item.
		String[] parts = data.split(";");
		for (int i = 0; i < parts.length; i++) {
			String protocol = DelimitedParams.getString(parts[i], "protocol");
			if (protocol == null) {
				// A part without a protocol parameter becomes udp.
				protocol = "udp";
			}
			// A port that Integer.parseInt cannot read throws and aborts the whole parse.
			int port = Integer.parseInt(DelimitedParams.getString(parts[i], "port"));
			Endpoint fre = new Endpoint(null, port, protocol);
			rv.add(fre);
		}
		return rv;
	}

	public static String formatEndpoints(List endpoints) {
		String rv = "";
		int size = endpoints.size();
		for (int i = 0; i < size; i++) {
			Endpoint item = (Endpoint) endpoints.get(i);
			// Every entry ends in ";", and an empty list gives an empty string.
			rv += "protocol=" + item.getProtocol() + "," + "port=" + item.getPort() + ";";
		}
		return rv;
	}
}
