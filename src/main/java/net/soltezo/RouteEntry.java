/*
 * Describes a route and converts lists of routes to and from the ';'-separated config string.
 * Equality and hashing use only network, netmask and gateway, so a set keeps one entry per route
 * whatever the metric. onLink lives in memory only: it is never written to the string or read back
 * from it.
 */
package net.soltezo;

import java.util.ArrayList;
import java.util.List;

/**
 * One route: network (the destination), netmask, gateway and metric. On-link routes go through
 * the default adapter instead of the tunnel adapter. In the config string ("clientRoute") each
 * route is "network/netmask/gateway/metric" followed by ';'; it holds no ',' so that it can travel
 * as one value of a comma-separated message.
 */
public class RouteEntry {
	private String network;
	private String netmask;
	private String gateway;
	private int metric;
	private boolean onLink = false;

	public RouteEntry(String network, String netmask, String gateway, int metric) {
		this.network = network;
		this.netmask = netmask;
		this.gateway = gateway;
		this.metric = metric;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	/**
	 * Returns the same value as getNetwork.
	 */
	public String getDestination() {
		return network;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public int getMetric() {
		return metric;
	}

	public void setMetric(int metric) {
		this.metric = metric;
	}

	/**
	 * Reports the onLink flag.
	 */
	public boolean isDefaultAdapter() {
		return onLink;
	}

	public void setOnLink(boolean onLink) {
		this.onLink = onLink;
	}

	/**
	 * The same network, netmask and gateway make the same route, whatever the metric.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof RouteEntry && key().equals(((RouteEntry) o).key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}

	private String key() {
		return network + "/" + netmask + "/" + gateway;
	}

	@Override
	public String toString() {
		return key() + "/" + metric;
	}

	public static String toConfigString(List<?> routes) {
		String rv = "";
		for (int i = 0; i < routes.size(); i++) {
			rv += routes.get(i) + ";";
		}
		return rv;
	}

	/**
	 * Empty entries are skipped, so "" gives an empty list.
	 */
	public static List<RouteEntry> parseRoutes(String data) {
		List<RouteEntry> rv = new ArrayList<RouteEntry>();
		// A null string throws NullPointerException here.
		String[] parts = data.split(";");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().equals("")) {
				continue;
			}
			// Each entry needs four '/'-separated fields: fewer throw
			// ArrayIndexOutOfBoundsException and a non-numeric metric throws
			// NumberFormatException. Parsed routes are never on-link.
			String[] fields = parts[i].trim().split("/");
			rv.add(new RouteEntry(fields[0], fields[1], fields[2], Integer.parseInt(fields[3])));
		}
		return rv;
	}
}
