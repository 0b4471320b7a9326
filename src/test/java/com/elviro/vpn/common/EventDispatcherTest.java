/*
 * Checks that an event posted through EventMessage reaches a registered StatusListener on the
 * Swing event thread, once even when the listener was added twice, and not at all after removal.
 * Delivery is asynchronous, so each test waits by running an empty task on the event thread before
 * looking.
 */
package com.elviro.vpn.common;

import static org.junit.Assert.*;

import events.EventBase;
import events.StatusListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class EventDispatcherTest {

    private final List<EventBase> received = new ArrayList<EventBase>();
    /**
     * Parallel to received: whether each event arrived on the event dispatch thread.
     */
    private final List<Boolean> onSwingThread = new ArrayList<Boolean>();

    // other tests' VPN threads may still post events: only this test's own are counted
    private static final String MARK = "dispatcher test: ";

    private final StatusListener listener = new StatusListener() {
        public void onVpnEvent(EventBase event) {
            if (event.getDetail() != null && event.getDetail().startsWith(MARK)) {
                received.add(event);
                onSwingThread.add(SwingUtilities.isEventDispatchThread());
            }
        }
    };

    @After
    public void unregister() {
        // The dispatcher is a shared singleton, so the listener is removed after each test, or it
        // would keep collecting events in later ones.
        EventDispatcher.getInstance().removeListener(listener);
    }

    private static void drainSwingQueue() throws Exception {
        // invokeAndWait returns only after the tasks queued on the event thread before it have
        // run, so an event delivered through that queue is in received by then.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Test
    public void postedEventReachesListenerOnceOnTheSwingThread() throws Exception {
        EventDispatcher.getInstance().addListener(listener);
        // Adding the same listener twice must not double the delivery.
        EventDispatcher.getInstance().addListener(listener);
        EventMessage.postEventWithDetail(10, -1, MARK + "login refused", null);
        drainSwingQueue();

        assertEquals(1, received.size());
        EventBase event = received.get(0);
        // The subtype and status come from the call's arguments; this call gives type 1.
        assertEquals(1, event.getType());
        assertEquals(10, event.getSubtype());
        assertEquals(-1, event.getStatus());
        assertEquals(MARK + "login refused", event.getDetail());
        assertTrue(onSwingThread.get(0));
    }

    @Test
    public void removedListenerGetsNothing() throws Exception {
        EventDispatcher.getInstance().addListener(listener);
        // Removal right after adding must leave no delivery pending.
        EventDispatcher.getInstance().removeListener(listener);
        EventMessage.postEventWithDetail(3, 1, MARK + "peer list", null);
        drainSwingQueue();

        assertTrue(received.isEmpty());
    }
}
