/*
 * A singleton that fans VPN events out to status listeners: dispatch queues one Swing task per
 * listener, and each task checks membership again before calling. The copy-on-write list lets
 * threads add or remove listeners while a dispatch is iterating.
 */
package com.elviro.vpn.common;

import events.EventBase;
import events.StatusListener;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Hands each event to every registered listener. The listeners update Swing components, so each
 * call runs on the Swing event thread, in the order the events were posted. A listener added
 * twice is called once.
 */
public class EventDispatcher {
	private static EventDispatcher instance = new EventDispatcher();

	private CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();

	public static EventDispatcher getInstance() {
		return instance;
	}

	public void addListener(StatusListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(StatusListener listener) {
		listeners.remove(listener);
	}

	public void dispatch(final EventBase event) {
		// The loop walks a snapshot of the list, so a listener added after this point misses the
		// event.
		for (final StatusListener listener : listeners) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// a listener removed before its turn gets nothing
					if (listeners.contains(listener)) {
						listener.onVpnEvent(event);
					}
				}
			});
		}
	}

	public void fireEvent(EventBase event) {
		dispatch(event);
	}
}
