/*
 * Parses a semicolon-separated endpoint list and checks that an entry without a protocol reads as
 * udp. It then writes the list back, with every field and a trailing semicolon, and parses that
 * again to an equal list; an empty list makes the same round trip.
 */
package app.net3;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EndpointTest {

    @Test
    public void listenersSurviveTheMultiListenerRoundTrip() {
        List<Endpoint> listeners = Endpoint.parseEndpoints("protocol=udp,port=25000;protocol=tcp(ssl/tls),port=443;port=9000");
        assertEquals(3, listeners.size());
        assertEquals("udp", listeners.get(0).getProtocol());
        assertEquals(25000, listeners.get(0).getPort());
        assertEquals("tcp(ssl/tls)", listeners.get(1).getProtocol());
        assertEquals("udp", listeners.get(2).getProtocol());
        String written = Endpoint.formatEndpoints(listeners);
        assertEquals("protocol=udp,port=25000;protocol=tcp(ssl/tls),port=443;protocol=udp,port=9000;", written);
        assertEquals(listeners, Endpoint.parseEndpoints(written));
        // an emptied listener list is written as "" and read back empty
        assertTrue(Endpoint.parseEndpoints(Endpoint.formatEndpoints(new ArrayList<Endpoint>())).isEmpty());
    }
}
