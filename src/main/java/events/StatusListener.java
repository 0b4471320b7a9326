/*
 * The callback each listener implements to receive a posted event.
 */
package events;

/**
 * Receives the events that com.elviro.vpn.common.EventDispatcher hands on.
 */
public interface StatusListener {
	void onVpnEvent(EventBase event);
}
