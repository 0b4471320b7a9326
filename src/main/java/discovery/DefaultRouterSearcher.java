/*
 * Turns each UPnP gateway found by a weupnp SSDP search into a PortMappingService whose methods
 * forward to that GatewayDevice. getRouters runs a new search on every call, so routers are not
 * cached. Every Router call goes to the device, and any library exception is rewrapped as a
 * RouterException with a readable message.
 */
package discovery;

import app.portmap.PortMappingEntry;
import app.portmap.TransportProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.mirenex.PortMappingService;
import net.mirenex.RouterException;
import net.mirenex.RouterLookup;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

/**
 * Finds the UPnP Internet gateways of the local networks (SSDP search, then each device's
 * description) and hands each out as a PortMappingService. The UPnP work is done by the weupnp
 * library.
 */
public class DefaultRouterSearcher implements RouterLookup {

	public String getName() {
		return "UPnP";
	}

	/**
	 * Searches every local IPv4 network once; an empty list when no gateway answers.
	 */
	public List<PortMappingService> getRouters() throws RouterException {
		List<PortMappingService> routers = new ArrayList<PortMappingService>();
		try {
			// discover() returns a map of the found devices, and only its values are used. A
			// failure part way through discards the devices already wrapped.
			for (GatewayDevice device : new GatewayDiscover().discover().values()) {
				routers.add(new Router(device));
			}
		} catch (Exception e) {
			throw new RouterException("UPnP router search failed", e);
		}
		return routers;
	}

	/**
	 * One gateway's WAN connection service: its port mappings are read and changed by SOAP calls.
	 */
	private static class Router implements PortMappingService {
		private final GatewayDevice device;

		Router(GatewayDevice device) {
			this.device = device;
		}

		public String getServiceName() {
			return device.getServiceType();
		}

		public String getExternalIp() throws RouterException {
			try {
				return device.getExternalIPAddress();
			} catch (Exception e) {
				throw new RouterException("Can't read the external address", e);
			}
		}

		/**
		 * The address of this host that the gateway answered.
		 */
		public String getLocalIp() {
			return device.getLocalAddress().getHostAddress();
		}

		public String getProtocol() {
			return "UPnP";
		}

		/**
		 * There is no count request, so this reads every mapping: one request per index plus the
		 * final one that finds none.
		 */
		public int getPortCount() throws RouterException {
			return getPortMappings().size();
		}

		public Collection<PortMappingEntry> getPortMappings() throws RouterException {
			List<PortMappingEntry> mappings = new ArrayList<PortMappingEntry>();
			try {
				org.bitlet.weupnp.PortMappingEntry entry = new org.bitlet.weupnp.PortMappingEntry();
				// Indexes run 0, 1, 2 and so on, because the next index is the number of mappings
				// already read. The loop ends when the device reports no entry at that index.
				while (device.getGenericPortMappingEntry(mappings.size(), entry)) {
					PortMappingEntry mapping = new PortMappingEntry(TransportProtocol.fromName(entry.getProtocol()),
							entry.getRemoteHost(), entry.getExternalPort(), entry.getInternalClient(),
							entry.getInternalPort(), entry.getPortMappingDescription());
					// Only the text "1" counts as enabled; any other value, null included, leaves
					// the mapping disabled.
					mapping.setEnabled("1".equals(entry.getEnabled()));
					mappings.add(mapping);
					// Each index gets a new entry, so no field of the previous mapping is carried
					// into the next.
					entry = new org.bitlet.weupnp.PortMappingEntry();
				}
			} catch (Exception e) {
				throw new RouterException("Can't read the port mappings", e);
			}
			return mappings;
		}

		public void refresh() throws RouterException {
			try {
				device.loadDescription();
			} catch (Exception e) {
				throw new RouterException("Can't read the router description", e);
			}
		}

		public void setPortMappings(Collection<PortMappingEntry> mappings) throws RouterException {
			// Mappings are added one by one. The first failure throws, and the mappings added
			// before it stay on the router.
			for (PortMappingEntry mapping : mappings) {
				addMapping(mapping);
			}
		}

		public void addMapping(PortMappingEntry mapping) throws RouterException {
			boolean added;
			try {
				added = device.addPortMapping(mapping.getExternalPort(), mapping.getInternalPort(),
						mapping.getInternalClient(), mapping.getProtocol().getLabel(),
						mapping.getDescription() == null ? "" : mapping.getDescription());
			} catch (Exception e) {
				throw new RouterException("Can't add the port mapping " + mapping.describe(), e);
			}
			// A call that completes but returns false counts as a refusal and also throws, so a
			// normal return from addMapping means the router accepted the mapping.
			if (!added) {
				throw new RouterException("The router refused the port mapping " + mapping.describe());
			}
		}

		public void removeMapping(PortMappingEntry mapping) throws RouterException {
			try {
				device.deletePortMapping(mapping.getExternalPort(), mapping.getProtocol().getLabel());
			} catch (Exception e) {
				throw new RouterException("Can't remove the port mapping " + mapping.describe(), e);
			}
		}

		public void mapPort(TransportProtocol protocol, String address, int port) throws RouterException {
			addMapping(new PortMappingEntry(protocol, null, port, address, port, null));
		}

		/**
		 * Nothing is held open between calls, so there is nothing to release.
		 */
		public void close() {
		}

		@Override
		public String toString() {
			return device.getFriendlyName() + " (" + device.getLocation() + ")";
		}
	}
}
