/*
 * Checks RouteEntry's config string, destination/netmask/gateway/metric with each route ended by a
 * semicolon, and its equality, which route lists use for contains and remove.
 */
package net.soltezo;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class RouteEntryTest {

    @Test
    public void routesSurviveTheConfigStringRoundTrip() {
        String config = "10.1.0.0/255.255.0.0/192.168.137.1/20;172.16.5.9/255.255.255.255/192.168.137.1/0;";
        List<RouteEntry> routes = RouteEntry.parseRoutes(config);
        assertEquals(2, routes.size());
        RouteEntry first = routes.get(0);
        assertEquals("10.1.0.0", first.getDestination());
        assertEquals("255.255.0.0", first.getNetmask());
        assertEquals("192.168.137.1", first.getGateway());
        assertEquals(20, first.getMetric());
        // toConfigString rebuilds the input exactly, including the trailing semicolon.
        assertEquals(config, RouteEntry.toConfigString(routes));
        // clearing the client routes parses the empty string
        assertTrue(RouteEntry.parseRoutes("").isEmpty());
    }

    @Test
    public void theRouteTableFindsARouteWhateverItsMetric() {
        List<RouteEntry> routes = RouteEntry.parseRoutes("10.1.0.0/255.255.0.0/192.168.137.1/20;");
        // equals ignores the metric but compares destination, netmask and gateway. Metric 5 still
        // matches the stored metric 20, while a different gateway does not.
        assertTrue(routes.contains(new RouteEntry("10.1.0.0", "255.255.0.0", "192.168.137.1", 5)));
        assertFalse(routes.contains(new RouteEntry("10.1.0.0", "255.255.0.0", "192.168.137.2", 20)));
        // Removing with metric 0 takes out the metric-20 route for the same reason.
        routes.remove(new RouteEntry("10.1.0.0", "255.255.0.0", "192.168.137.1", 0));
        assertTrue(routes.isEmpty());
    }
}
