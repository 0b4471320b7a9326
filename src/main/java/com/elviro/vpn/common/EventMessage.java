/*
 * Packs VPN notifications into EventBase fields and posts them through EventDispatcher; postEvent
 * is the short form for a done event with no detail or data.
 */
package com.elviro.vpn.common;

import events.EventBase;

/**
 * A VPN event (type 1): subtype, status (1 = done, -1 = failed, -999 = in progress), a text
 * detail and an attached object.
 */
public class EventMessage extends EventBase {

	public EventMessage(int subtype, int status, String detail, Object data) {
		this.category = 1;
		this.code = subtype;
		// The status is carried in the index field.
		this.index = status;
		this.message = detail;
		this.data = data;
	}

	public static void postEvent(int subtype) {
		postEventWithDetail(subtype, 1, null, null);
	}

	public static void postEventWithDetail(int subtype, int status, String detail, Object data) {
		EventDispatcher.getInstance().dispatch(new EventMessage(subtype, status, detail, data));
	}
}
