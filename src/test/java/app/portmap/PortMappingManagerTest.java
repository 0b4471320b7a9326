/*
 * Checks port mapping against a local UPnP gateway. The manager is asked to map one UDP and one
 * TCP listener port, and the router's own records then show where the ports lead. A second request
 * for a mapping the router already holds must cause no further AddPortMapping call, and removeAll
 * must leave the router with no mappings. The finally block closes the router even when an
 * assertion fails, so UDP 1900 and the HTTP port are freed.
 */
package app.portmap;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Maps ports on a UPnP router stand-in on this machine, found by the SSDP search.
 */
public class PortMappingManagerTest {

	/** A mapping as UpnpMapper makes it for a listener: same port outside and in, no client set. */
	private static PortMappingEntry listener(TransportProtocol protocol, int port) {
		PortMappingEntry entry = new PortMappingEntry();
		entry.setExternalPort(port);
		entry.setInternalPort(port);
		entry.setProtocol(protocol);
		entry.setEnabled(true);
		return entry;
	}

	/**
	 * The timeout keeps a discovery or SOAP exchange that never answers from hanging the build.
	 */
	@Test(timeout = 60000)
	public void listenerPortsAreMappedToThisHostAndRemovedAgain() throws Exception {
		RouterStandIn router = new RouterStandIn();
		try {
			PortMappingManager manager = new PortMappingManager();
			manager.addPortMappings(null, listener(TransportProtocol.UDP, 26000), listener(TransportProtocol.TCP, 26001));

			assertEquals(2, router.mappings.size());
			// Router values have the form "client:port", so the part before the colon is the
			// internal client address the manager sent.
			String client = router.mappings.get("UDP 26000").split(":")[0];
			// the ports lead to this host's address on the router's network
			assertTrue(router.searchedFrom.contains(client));
			// The client must be the host's own address on the local network, not the external
			// address the router reports through GetExternalIPAddress.
			assertFalse(client.equals(RouterStandIn.EXTERNAL_IP));
			assertEquals(client + ":26001", router.mappings.get("TCP 26001"));

			// a mapping the router holds already is not added again
			manager.addPortMappings(null, listener(TransportProtocol.UDP, 26000));
			// adds counts every AddPortMapping call the router received; it stays at 2, so the
			// repeated request reached the router as no new add.
			assertEquals(2, router.adds.get());

			manager.removeAll();
			assertTrue(router.mappings.isEmpty());
		} finally {
			router.close();
		}
	}
}
